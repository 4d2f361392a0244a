/*
 * Runs a repeating background loop that asks the backend for this device's state, saves the config
 * it returns, runs any commands it sends and then uploads collected logs. iniciar starts the loop
 * on an IO scope. Each cycle runs executarSync under the mutex, then counts down an interval read
 * fresh from storage, publishing the seconds left through timeLeft. configState starts from the
 * stored config and is replaced after each successful sync. An inactive answer or an HTTP 404
 * deactivates the device through ActivationManager, and parar cancels the loop.
 */
package com.example.mplayer.sync

import android.content.Context
import android.util.Log

import com.example.mplayer.activation.ActivationManager
import com.example.mplayer.commands.CommandManager
import com.example.mplayer.logs.LogManager
import com.example.mplayer.model.ConfigModel
import com.example.mplayer.network.RetrofitClient
import com.example.mplayer.storage.StorageManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncManager(
    private val context: Context,
    private val storage: StorageManager,
    private val commandManager: CommandManager,
    private val logManager: LogManager
) {
    companion object {
        /**
         * Shared by every SyncManager in the process and only ever incremented, in init.
         */
        private var instanceCount = 0
    }

    private var job: Job? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so iniciar can launch again
     * after parar.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val syncMutex = Mutex()

    /**
     * Seconds left before the next sync, or 0 while a sync is running.
     */
    private val _timeLeft = MutableStateFlow(0L)
    val timeLeft: StateFlow<Long> = _timeLeft.asStateFlow()

    // EXPÕE CONFIG PARA OUTRAS CAMADAS
    private val _configState = MutableStateFlow<ConfigModel?>(storage.lerConfig())
    val configState: StateFlow<ConfigModel?> = _configState.asStateFlow()

    init {
        instanceCount++
        Log.e("SYNC_DEBUG", "💥 INSTÂNCIA DO SYNC_MANAGER CRIADA! Contador atual: $instanceCount")
    }

    fun iniciar(hardwareId: String) {
        // Cancelling first means repeated calls leave one loop running, using the newest
        // hardwareId.
        job?.cancel()
        job = scope.launch {
            Log.d("SYNC_DEBUG", "🚀 SyncManager iniciado. Disparando primeiro ciclo agora.")
            // The first sync runs at once, and the wait comes after each sync.
            while (isActive) {
                
                syncMutex.withLock {
                    executarSync(hardwareId)
                }

                // RECARREGA DO STORAGE PARA GARANTIR QUE PEGUE O INTERVALO AO VIVO
                val configAtual = storage.lerConfig()
                // A missing config or a missing sync_interval gives 15 seconds.
                val intervaloSegundos = configAtual?.sync_interval?.toLong() ?: 15L
                
                Log.d("SYNC_DEBUG", "🔍 Intervalo lido do Storage: $intervaloSegundos segundos")

                // Intervalo mínimo de 5 segundos
                val delayFinal = if (intervaloSegundos >= 5L) intervaloSegundos else 5L

                // An interval of 3 becomes 5, so timeLeft shows 5, 4, 3, 2, 1 one second apart,
                // while 30 is kept as is. Counting down one second at a time lets timeLeft update
                // and cancellation be checked every second.
                for (i in delayFinal downTo 1) {
                    if (!isActive) break
                    _timeLeft.value = i
                    delay(1000L)
                }
                // Reset so that observers see 0 while the next sync runs.
                _timeLeft.value = 0L
            }
        }
    }

    private suspend fun executarSync(hardwareId: String) {
        try {
            Log.d("SYNC_DEBUG", "📤 ENVIANDO REQUEST DE SYNC PARA O BACKEND...")
            val api = RetrofitClient.create(context)
            val response = api.syncApp(hardwareId, 100) 
            
            // Only a successful response with a body changes anything. A null body ends the cycle
            // without a save, commands or logs.
            if (response.isSuccessful) {
                response.body()?.let { syncData ->
                    if (syncData.ativo == false) {
                        Log.w("SYNC_DEBUG", "⚠️ Dispositivo marcado como INATIVO no servidor.")
                        // SE INATIVO -> DESCONECTAR
                        ActivationManager.desativarDispositivo(context)
                        // Leaves executarSync entirely, so this cycle saves no config and sends no
                        // logs, but the loop keeps running.
                        return
                    }
                    
                    // Recupera a config atual (do Storage) para fallback
                    val configParaSalvar = syncData.config ?: storage.lerConfig() ?: ConfigModel()
                    
                    // Salva e Atualiza Estado Global
                    storage.salvarConfig(configParaSalvar)
                    // Config comes from the server first, then storage, then a default, so a
                    // successful sync always stores and publishes a non-null value.
                    _configState.value = configParaSalvar
                    
                 // Executa comandos se vierem
                 syncData.comandos?.let { cmds ->
                     Log.d("SYNC_DEBUG", "📟 Processando comandos recebidos")
                     commandManager.processarComandos(cmds.restart_device, cmds.reset_device)
                 }

                 Log.d("SYNC_DEBUG", "✅ SYNC FINALIZADO - Resposta do back processada.")
                 
                 // APÓS O APK ESTAR ATIVO, ENVIAR LOGS
                 
                 Log.d("SYNC_DEBUG", "📦 Iniciando envio de logs coletados...")
                 // Logs are sent only after an active, successful sync. An error or exception
                 // skips them until a later cycle.
                 logManager.enviarLogsInterno(hardwareId)
                 Log.d("SYNC_DEBUG", "✅ SYNC E LOGS FINALIZADOS COM SUCESSO")
             }
            } else {
                // Codes other than 404 are only logged, and the next cycle tries again.
                Log.e("SYNC_DEBUG", "❌ Erro HTTP na rede: ${response.code()}")
                // 404: PONTO NÃO ENCONTRADO -> DESATIVA O DISPOSITIVO
                if (response.code() == 404) {
                    Log.w("SYNC_DEBUG", "⚠️ Ponto não encontrado (404). Forçando desativação.")
                    ActivationManager.desativarDispositivo(context)
                }
            }
        } catch (e: Exception) {
            // Catching here keeps network, parsing or manager errors from ending the loop.
            Log.e("SYNC_DEBUG", "❌ Erro fatal no Sync", e)
        }
    }

    fun parar() {
        Log.d("SYNC_DEBUG", "🛑 SyncManager parado")
        // timeLeft keeps its last value after cancelling.
        job?.cancel()
    }
}
