package com.example.mplayer.sync

import android.app.Activity
import android.content.pm.ActivityInfo
import android.util.Log

/**
 * Classe responsável por aplicar a orientação da tela recebida.
 * Utiliza o método setRequestedOrientation() da Activity.
 */
class OrientationManager(private val activity: Activity) {

    private val TAG = "ORIENTATION_MANAGER"

    /**
     * Aplica a orientação recebida.
     * - "portrait": força vertical
     * - "landscape": força horizontal
     * - outros ou null: horizontal pelo sensor
     */
    fun aplicarOrientacao(orientacao: String?) {
        // Lowercasing makes the match case-insensitive. Null or unknown values fall to sensor
        // landscape.
        val novaOrientacao = when (orientacao?.lowercase()) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        // Evita reaplicação desnecessária
        if (activity.requestedOrientation != novaOrientacao) {
            Log.d(TAG, "🔄 Alterando orientação para: $orientacao")
            // Setting this can restart the Activity, hence the check above.
            activity.requestedOrientation = novaOrientacao
        }
    }
}
