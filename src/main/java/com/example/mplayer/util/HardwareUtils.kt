/*
 * Builds a map of device facts for monitoring, read fresh from system services on each call: maker
 * and model, Android release, battery percentage, free memory and free storage.
 */
package com.example.mplayer.util

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.StatFs

object HardwareUtils {

    /**
     * Dados de hardware para monitoramento: modelo, versão do Android,
     * bateria, memória e armazenamento livres.
     */
    fun coletarDados(context: Context): Map<String, Any> {
        val bateria = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val memoria = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoria)
        val disco = StatFs(context.filesDir.absolutePath)

        // Free memory and storage are divided by 1,048,576 using integer division, so
        // 3,221,749,760 bytes become 3072 MB.
        return mapOf(
            "modelo" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "android_versao" to Build.VERSION.RELEASE,
            "bateria" to bateria.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
            "memoria_livre_mb" to memoria.availMem / (1024 * 1024),
            "armazenamento_livre_mb" to disco.availableBytes / (1024 * 1024)
        )
    }
}
