/*
 * Keeps playback log lines in local storage and sends them in batches to the backend.
 * registrarLinha only writes a line through StorageManager. enviarLogsInterno reads all stored
 * lines and turns each pipe-separated line into a map. It adds hardware telemetry and the local
 * IP, posts the batch, and clears local lines only on a successful response. enviarManual starts
 * that send on the class's own IO coroutine scope.
 */
package com.example.mplayer.logs

import android.content.Context
import android.util.Log

import com.example.mplayer.model.LogRequest
import com.example.mplayer.network.RetrofitClient
import com.example.mplayer.storage.StorageManager
import com.example.mplayer.util.DeviceUtils
import com.example.mplayer.util.HardwareUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class LogManager(private val context: Context, private val storageManager: StorageManager) {

    /**
     * Because of the SupervisorJob, a failed send coroutine does not cancel the scope, so later
     * enviarManual launches still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Is true only while enviarLogsInterno runs; a second call in that window returns without
     * touching storage.
     */
    private var isSending = false
    private val TAG = "LOG_MANAGER"

    /**
     * Registra uma linha de log localmente.
     */
    fun registrarLinha(linha: String) {
        storageManager.salvarLogExibicao(linha)
        Log.d(TAG, "📝 LOG REGISTRADO LOCALMENTE: $linha")
    }

    /**
     * Processa o envio em lote dos logs para a API.
     */
    suspend fun enviarLogsInterno(hardware_id: String) {
        if (isSending) {
            Log.w(TAG, "⏳ ENVIO EM ANDAMENTO - IGNORANDO CHAMADA DUPLICADA")
            return
        }

        // Is set before the try, so the finally clears it on every exit, including the empty-log
        // return and exceptions.
        isSending = true
        try {
            val logsBrutos = storageManager.carregarLogs()
            if (logsBrutos.isEmpty()) {
                Log.d(TAG, "⚠️ NENHUM LOG PARA ENVIAR")
                return
            }

            Log.d(TAG, "📦 PREPARANDO ENVIO DE ${logsBrutos.size} LOGS")

            // 1. MAPEAMENTO DAS LINHAS PARA O PAYLOAD
            val logsConvertidos = logsBrutos.mapNotNull { linha ->
                val p = linha.split("|")
                // Formato esperado da linha:
                // [0] log_id | [1] timestamp | [2] ponto_id | [3] midia_titulo | [4] tipo | [5] midia_id | [6] campanha_id
                if (p.size < 7) return@mapNotNull null

                // Conversão de timestamp para formato legível
                val timestampMillis = p[1].toLongOrNull() ?: System.currentTimeMillis()
                // A timestamp that does not parse as Long is replaced by the current time; the
                // value is formatted in the device's default locale and time zone.
                val dataFormatada = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(Date(timestampMillis))

                // Lines with fewer than seven fields are dropped, so "a|b|c|d|e|f" (six parts)
                // yields nothing; fields after the seventh are ignored.
                mapOf(
                    "log_id" to p[0],
                    "data_hora_exibicao" to dataFormatada,
                    "ponto_midia_id" to p[2],
                    "titulo" to p[3],
                    "tipo" to p[4],
                    "midia_id" to p[5],
                    "campanha_id" to p[6]
                )
            }

            // Coleta telemetria existente para monitoramento
            val telemetria = HardwareUtils.coletarDados(context).toMutableMap()

            // Adiciona o IP Local à telemetria para o backend
            telemetria["ip_local"] = DeviceUtils.getIpAddress()

            Log.d(TAG, "🔍 IP CAPTURADO PARA TELEMETRIA: ${telemetria["ip_local"]}")

            val body = LogRequest(hardware_id, logsConvertidos, telemetria)

            val api = RetrofitClient.create(context)

            Log.d(TAG, "🌐 ENVIANDO ${logsConvertidos.size} LOGS PARA O BACKEND...")

            val response = api.storeLogs(hardware_id, body)

            if (response.isSuccessful) {
                Log.d(TAG, "✅ LOGS ENVIADOS COM SUCESSO. LIMPANDO ARQUIVO LOCAL.")
                // Passes the count of raw lines read, which also counts the malformed lines
                // skipped above, not the number actually sent.
                storageManager.limparLogsExibicao(logsBrutos.size)
            } else {
                // Nothing is cleared here, so the same lines are read and resent on the next call.
                Log.e(TAG, "❌ FALHA NO ENVIO DO LOG | HTTP ${response.code()}")
            }

        } catch (e: Exception) {
            // Network or parsing exceptions are logged and swallowed; stored lines stay as they
            // were.
            Log.e(TAG, "❌ ERRO CRÍTICO AO ENVIAR LOGS", e)
        } finally {
            isSending = false
            Log.d(TAG, "🔓 CICLO DE LOG FINALIZADO")
        }
    }

    /**
     * Atalho para disparar o envio em um contexto de CoroutineScope.
     */
    fun enviarManual(hardware_id: String) {
        // Returns at once; overlapping launches are turned away by the isSending check.
        scope.launch {
            enviarLogsInterno(hardware_id)
        }
    }
}
