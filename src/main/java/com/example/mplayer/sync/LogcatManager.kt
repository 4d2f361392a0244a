/*
 * Periodically reads the device's recent system log, keeps lines that match app or error keywords
 * but not network or UI noise, and uploads the joined text to the server under a hardware id.
 * iniciar cancels any loop already held in logcatJob and then starts a new looping coroutine on
 * the IO dispatcher. parar cancels that loop. A failed cycle is logged and retried after 30
 * seconds instead of at the configured interval.
 */
package com.example.mplayer.sync

import android.content.Context
import android.util.Log
import com.example.mplayer.network.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Classe responsável por gerenciar envio de logs relevantes (logcat)
 * ao servidor a cada X segundos, com controle de job e tag do dispositivo.
 */
class LogcatManager(private val context: Context) {

    private var logcatJob: Job? = null

    fun iniciar(hardwareId: String, intervaloSegundos: Int) {
        // Cancela job anterior, se houver
        logcatJob?.cancel()

        logcatJob = CoroutineScope(Dispatchers.IO).launch {
            // The loop only ends when the job is cancelled, and cancellation takes effect at the
            // next suspension point, such as delay.
            while (isActive) {
                try {
                    // Captura logs recentes do sistema (últimas 2000 linhas)
                    val process = Runtime.getRuntime().exec("logcat -d -t 2000")

                    val logContent = process.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                        lines
                            .filter { line ->
                                val importante = line.contains("MPlayer", ignoreCase = true) ||
                                        line.contains("ERROR", ignoreCase = true) ||
                                        line.contains("CRASH", ignoreCase = true) ||
                                        line.contains("ANR", ignoreCase = true)

                                // Exclui mensagens desnecessárias
                                val ehRuido = line.contains("okhttp", ignoreCase = true) ||
                                        line.contains("Retrofit", ignoreCase = true) ||
                                        line.contains("ViewRootImpl", ignoreCase = true) ||
                                        line.contains("setRequestedFrameRate", ignoreCase = true)

                                // Noise takes priority, so a line containing both "ERROR" and
                                // "okhttp" is dropped.
                                importante && !ehRuido && line.isNotBlank()
                            }
                            .joinToString("\n")
                    }

                    // Evita enviar logs vazios ou muito pequenos
                    if (logContent.isNotBlank() && logContent.length > 50) {
                        val api = RetrofitClient.create(context)
                        // An upload slower than 10 seconds is abandoned without logging anything,
                        // and the loop still waits the normal interval.
                        withTimeoutOrNull(10000) {
                            val res = api.enviarLogcat(
                                hardwareId,
                                mapOf("log" to logContent)
                            )

                            // A failed HTTP response is only logged; the same log text is not
                            // resent until the next cycle captures it again.
                            if (res.isSuccessful)
                                Log.d("MPlayerLogcat", "Logcat relevante enviado com sucesso ($hardwareId).")
                            else
                                Log.e("MPlayerLogcat", "Erro HTTP: ${res.code()}")
                        }
                    }

                    // Aguarda até o próximo envio conforme intervalo configurado
                    delay(intervaloSegundos * 1000L)
                } catch (e: Exception) {
                    // Cancellation thrown inside delay also lands here, and the delay below then
                    // rethrows it, which ends the loop.
                    Log.e("MPlayerLogcat", "Erro no ciclo do LogcatManager", e)
                    // Em caso de erro, aguarda meio minuto
                    delay(30000)
                }
            }
        }
    }

    fun parar() {
        logcatJob?.cancel()
        // Clearing the field makes a repeated parar call do nothing.
        logcatJob = null
    }
}
