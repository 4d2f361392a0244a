/*
 * Carries out the two special commands, reset and restart, which arrive as flags.
 * processarComandos runs at most one of them, and reset wins when both are set. Restart relaunches
 * the app's launch activity in a fresh task and then kills the current process. Reset first clears
 * data through StorageManager and deletes the logs and media folders under filesDir. It then does
 * the same relaunch after a one-second delay on the main thread.
 */
package com.example.mplayer.commands

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log

import com.example.mplayer.storage.StorageManager

import java.io.File

class CommandManager(
    private val context: Context,
    private val storage: StorageManager
) {

    private val TAG = "CommandManager"

    /**
     * Processa os comandos especiais; reset tem prioridade sobre restart.
     */
    fun processarComandos(restart: Boolean, reset: Boolean) {
        if (reset) {
            resetarApp()
        } else if (restart) {
            reiniciarApp()
        }
    }

    // ------------------------------------------------------
    // REINICIAR APP (COMANDO 'restart')
    // ------------------------------------------------------
    private fun reiniciarApp() {
        Log.d(TAG, "Reiniciando app.")

        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // NEW_TASK is needed because context may not be an Activity, and CLEAR_TASK drops the
        // existing activity stack so the app opens from its launch screen.
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)

        // Killing this process right after startActivity means nothing held in memory survives
        // into the relaunched app.
        Process.killProcess(Process.myPid())
    }

    // ------------------------------------------------------
    // RESETAR APP (COMANDO 'reset')
    // ------------------------------------------------------
    private fun resetarApp() {
        Log.w(TAG, "🔥 Iniciando RESET SELETIVO (mantendo playlist)...")

        // 1. Limpa os dados do storage
        storage.limparTudo()

        // 2. Limpa a pasta de logs
        val pastaLogs = File(context.filesDir, "logs")
        if (pastaLogs.exists()) {
            pastaLogs.deleteRecursively()
        }

        // 3. Limpa a pasta de mídia baixada
        val pastaMedia = File(context.filesDir, "media")
        if (pastaMedia.exists()) {
            // deleteRecursively removes the media folder itself, so the download code has to
            // recreate it with mkdirs before writing the next file.
            pastaMedia.deleteRecursively()
            Log.d(TAG, "🗑️ Pasta de mídia limpa.")
        }

        // 4. Restart
        Handler(Looper.getMainLooper()).postDelayed({
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Process.killProcess(Process.myPid())
        }, 1000)
    }

}
