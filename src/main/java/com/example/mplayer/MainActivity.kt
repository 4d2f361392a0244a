/*
 * Acts as the launch screen. It shows SplashScreen, and when the splash reports it has finished,
 * it starts ActivationManager monitoring, asks ActivationManager to open the activation flow and
 * then finishes itself. Which screen comes next is left entirely to ActivationManager.
 */
package com.example.mplayer

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import com.example.mplayer.activation.ActivationManager
import com.example.mplayer.ui.screens.SplashScreen
import com.example.mplayer.ui.theme.MPlayerTheme

class MainActivity : ComponentActivity() {

    companion object {
        private const val TAG = "MainActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "App iniciado")

        enableEdgeToEdge()

        setContent {

            MPlayerTheme {

                SplashScreen {

                    Log.d(TAG, "Splash finalizado")

                    // A MainActivity decide para onde ir
                    iniciarFluxoApp()

                    // This runs after iniciarFluxoApp has requested the next screen, so the splash
                    // activity leaves the back stack only once navigation is underway.
                    finish()
                }
            }
        }
    }

    /**
     * Decide o fluxo correto do app
     * usando o ActivationManager
     */
    private fun iniciarFluxoApp() {

        Log.d(TAG, "Iniciando fluxo do app")

        // Inicia monitoramento
        ActivationManager.iniciarMonitoramento(this)

        ActivationManager.abrirAtivacao(this)
    }
}
