/*
 * Keeps the app on an activation screen until the device is activated, then opens PlayerActivity.
 * If ActivationManager already reports the device as active, it goes straight to the player.
 * Otherwise it registers a callback on the shared ActivationManager, starts monitoring and shows
 * ActivationScreen until that callback fires. onDestroy clears the callback, so a later activation
 * no longer calls into this finished activity.
 */
package com.example.mplayer

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.mplayer.activation.ActivationManager
import com.example.mplayer.ui.screens.ActivationScreen
import com.example.mplayer.ui.theme.MPlayerTheme

class ActivationActivity : ComponentActivity() {

    companion object {
        private const val TAG = "MPlayerLog"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "DEBUG: ActivationActivity iniciada.")

        // Monitorar a ativação: assim que o ActivationManager confirmar que o dispositivo está ativo,
        // redireciona para o PlayerActivity.
        if (ActivationManager.isDispositivoAtivado(this)) {
            Log.d(TAG, "DEBUG: Dispositivo já ativado.")
            iniciarPlayer()
            // Returning here skips both the callback registration and setContent, so no activation
            // UI is ever drawn for an already active device.
            return
        }

        Log.d(TAG, "DEBUG: Iniciando monitoramento de ativação.")

        // The callback is assigned before iniciarMonitoramento is called, so it is already in
        // place when monitoring begins.
        ActivationManager.onDeviceActivated = {
            Log.d(TAG, "DEBUG: Dispositivo ativado pelo servidor.")
            iniciarPlayer()
        }

        ActivationManager.iniciarMonitoramento(applicationContext)

        setContent {
            MPlayerTheme {
                ActivationScreen()
            }
        }
    }

    private fun iniciarPlayer() {
        Log.d(TAG, "DEBUG: Abrindo PlayerActivity.")
        val intent = Intent(this, PlayerActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the current task, so pressing back from the
        // player cannot return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "DEBUG: ActivationActivity destruída.")

        // limpa o callback de ativação
        ActivationManager.onDeviceActivated = null
    }
}
