package com.example.mplayer.activation

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

import androidx.compose.runtime.mutableStateOf

import com.example.mplayer.ActivationActivity
import com.example.mplayer.model.DeviceModel
import com.example.mplayer.network.ApiService
import com.example.mplayer.network.RetrofitClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ActivationManager {

    private const val TAG = "ActivationManager"
    private const val PREFS_NAME = "mplayer_prefs"
    private const val KEY_IS_ACTIVATED = "is_activated"

    // Callback configurado pela UI para disparar sua navegação interna
    var onDeviceActivated: (() -> Unit)? = null

    // Estados públicos para a UI observar
    val statusText = mutableStateOf("Verificando...")
    val activationCode = mutableStateOf("...")
    val timerCounter = mutableStateOf(30)

    private var job: Job? = null

    // --- FUNÇÕES PÚBLICAS ---

    // Verifica se já existe um estado salvo localmente
    fun isDispositivoAtivado(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_IS_ACTIVATED, false)
    }

    // Desativa localmente e volta para a tela de ativação
    fun desativarDispositivo(context: Context) {
        salvarEstadoAtivacao(context, false)
        abrirAtivacao(context)
    }

    fun iniciarMonitoramento(context: Context) {
        // Se já estiver ativado salvo, dispara navegação na hora
        if (isDispositivoAtivado(context)) {
            // Navigation runs from the cached flag before any server check. If the server later
            // refuses, the flag is cleared, but nothing here navigates back.
            dispararNavegacao()
        }

        // Se o loop já estiver rodando, não cria outro
        if (job?.isActive == true) return

        // The coroutine holds this context until it ends or is cancelled. Mutable state values are
        // written from the IO thread here.
        job = CoroutineScope(Dispatchers.IO).launch {
            val api = RetrofitClient.create(context)
            val hardwareId = getHardwareId(context)

            while (isActive) {
                try {
                    Log.d(TAG, "Verificando status na API...")
                    val response = api.checarAtivacao(DeviceModel(hardwareId)).execute()

                    // A failed HTTP status changes no state and just waits for the next cycle.
                    if (response.isSuccessful) {
                        // A missing body counts as not active.
                        val ativoNoServidor = response.body()?.ativo == true
                        val ativoNoCacheLocal = isDispositivoAtivado(context)

                        // CENÁRIO 1: O servidor liberou!
                        if (ativoNoServidor) {
                            if (!ativoNoCacheLocal) {
                                // Salva como ativo e dispara a UI pela primeira vez
                                salvarEstadoAtivacao(context, true)
                                dispararNavegacao()
                            }
                            // Atualiza a mensagem na tela de ativação
                            statusText.value = "Dispositivo Ativado!"
                            timerCounter.value = 0
                            // This ends the loop for good. A later server deactivation is only
                            // seen if iniciarMonitoramento is called again.
                            return@launch // Para o coroutine
                        }

                        // CENÁRIO 2: O Servidor BANIU/DESATIVOU o dispositivo!
                        if (!ativoNoServidor) {
                            // Se o app dizia que estava ativo, mas o servidor recusou:
                            if (ativoNoCacheLocal) {
                                salvarEstadoAtivacao(context, false)
                                Log.w(TAG, "Dispositivo desativado pelo servidor!")
                            }

                            // Gera o código de ativação
                            gerarCodigoInterno(api, hardwareId)
                            statusText.value = "Aguardando ativação no painel"
                        }
                    }
                } catch (e: Exception) {
                    statusText.value = "Offline. Tentando novamente..."
                    Log.e(TAG, "Erro de rede: ${e.message}")
                }

                // Contagem para repetir a checagem a cada 30 segundos
                for (i in 30 downTo 1) {
                    if (!isActive) break
                    timerCounter.value = i
                    delay(1000)
                }
            }
        }
    }

    private fun salvarEstadoAtivacao(context: Context, ativo: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_IS_ACTIVATED, ativo).apply()
    }

    private fun dispararNavegacao() {
        // Força a navegação a acontecer na Thread Principal (Main Thread)
        CoroutineScope(Dispatchers.Main).launch {
            // The callback is read on the main thread when the block runs, not when it is
            // scheduled.
            if (onDeviceActivated != null) {
                onDeviceActivated?.invoke()
            } else {
                Log.e(TAG, "Erro: onDeviceActivated não foi definido na Activity!")
            }
        }
    }

    private suspend fun gerarCodigoInterno(api: ApiService, hardwareId: String) {
        try {
            val response = api.gerarCodigo(DeviceModel(hardwareId)).execute()
            if (response.isSuccessful && response.body() != null) {
                // A null codigo shows "ERRO". A failed response keeps the previous code.
                activationCode.value = response.body()?.codigo ?: "ERRO"
            }
        } catch (e: Exception) {
            statusText.value = "Falha ao gerar código."
        }
    }

    fun abrirAtivacao(context: Context) {
        if (context !is ActivationActivity) {
            val intent = Intent(context, ActivationActivity::class.java)
            // NEW_TASK allows starting from a non-Activity context. CLEAR_TASK drops the existing
            // back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }
    }

    fun getHardwareId(context: Context): String {
        // Every device without an ANDROID_ID shares the id "unknown".
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    }

    fun pararMonitoramento() {
        // A blocking execute() call is not interrupted. The loop stops at its next suspension or
        // isActive check.
        job?.cancel()
    }
}
