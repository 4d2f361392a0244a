/*
 * Persists the player's local state. The playlist goes to a JSON file in the app's files
 * directory; configuration, point name and id, and playlist hash go to the private mplayer_prefs
 * SharedPreferences; and a plain-text display log goes under logs/. The log gets one line appended
 * per call and is later read back and trimmed by the count of lines already sent, with append and
 * trim synchronized on this instance. limparTudo wipes the preferences and every file except the
 * saved playlist.
 */
package com.example.mplayer.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.mplayer.model.ConfigModel
import com.example.mplayer.model.PlaylistItem
import com.google.gson.Gson
import java.io.File

class StorageManager(private val context: Context) {

    private val gson = Gson()

    private val prefs: SharedPreferences =
        context.getSharedPreferences("mplayer_prefs", Context.MODE_PRIVATE)

    // ==============================
    // ARQUIVOS QUE NÃO DEVEM SER APAGADOS
    // ==============================

    private val arquivosPreservados = listOf(
        "playlist.json"
    )

    // ==============================
    // PLAYLIST
    // ==============================

    fun salvarPlaylist(playlist: List<PlaylistItem>) {

        val json = gson.toJson(playlist)

        val file = File(context.filesDir, "playlist.json")

        file.writeText(json)
    }

    fun lerPlaylist(): List<PlaylistItem> {

        val file = File(context.filesDir, "playlist.json")

        if (!file.exists()) return emptyList()

        return try {

            val json = file.readText()

            // Parsing into an array class avoids the generic type erasure that would affect
            // List<PlaylistItem>. A missing file or unreadable JSON gives an empty list.
            gson.fromJson(json, Array<PlaylistItem>::class.java).toList()

        } catch (e: Exception) {

            emptyList()
        }
    }

    // ==============================
    // CONFIG
    // ==============================

    fun salvarConfig(config: ConfigModel) {

        val json = gson.toJson(config)

        prefs.edit()
            .putString("app_config", json)
            .apply()
    }

    fun lerConfig(): ConfigModel? {

        val json = prefs.getString("app_config", null)
            ?: return null

        return try {

            gson.fromJson(json, ConfigModel::class.java)

        } catch (e: Exception) {

            null
        }
    }

    // ==============================
    // NOME DO PONTO
    // ==============================

    fun salvarNomePonto(nome: String) {

        prefs.edit()
            .putString("nome_ponto", nome)
            .apply()
    }

    fun lerNomePonto(): String {

        // Falls back to Desconhecido, the same placeholder PlaylistManager uses for a null point
        // name.
        return prefs.getString("nome_ponto", "Desconhecido")
            ?: "Desconhecido"
    }

    // ==============================
    // ID DO PONTO
    // ==============================

    fun salvarPontoId(id: Int) {

        prefs.edit()
            .putInt("ponto_id", id)
            .apply()
    }

    fun lerPontoId(): Int {
        // Returns 0 when no id was stored.
        return prefs.getInt("ponto_id", 0)
    }

    // ==============================
    // LIMPEZA SELETIVA TOTAL
    // ==============================

    fun limparTudo() {

        Log.d("StorageManager", "INICIANDO LIMPEZA SELETIVA")

        // Clearing prefs also drops playlist_hash, so the next server fetch always rewrites
        // playlist.json even though the file survives.
        prefs.edit().clear().apply()

        val files = context.filesDir.listFiles()

        if (files != null) {

            for (file in files) {

                // Only top-level names are compared, so the logs directory is removed with
                // everything in it.
                if (!arquivosPreservados.contains(file.name)) {

                    Log.d("StorageManager", "🗑️ Deletando: ${file.name}")

                    file.deleteRecursively()

                } else {

                    Log.d("StorageManager", "🛡️ Preservando: ${file.name}")
                }
            }
        }
    }

    // ==============================
    // LOGS DE EXIBIÇÃO
    // ==============================

    private fun getLogFolder(): File {
        val file = File(context.filesDir, "logs")
        if (!file.exists()) {
            file.mkdirs()
        }
        return file
    }

    private fun getLogFile(): File {
        return File(getLogFolder(), "exibicoes.log")
    }

    /**
     * Shares the instance lock with limparLogsExibicao, so an append cannot land between its read
     * and rewrite.
     */
    @Synchronized
    fun salvarLogExibicao(linha: String) {
        try {
            getLogFile().appendText(linha + "\n")
        } catch (e: Exception) {
            Log.e("StorageManager", "Erro ao salvar log", e)
        }
    }

    // 🔥 processa linha a linha, sem carregar o arquivo inteiro na memória
    fun processarLogsLinhaALinha(acao: (String) -> Unit) {

        val file = getLogFile()

        if (!file.exists()) return

        // useLines reads lazily and closes the reader when the block ends, which keeps memory use
        // flat for large logs.
        file.useLines { linhas ->

            linhas.forEach { linha ->

                if (linha.isNotBlank()) {
                    acao(linha)
                }
            }
        }
    }

    fun carregarLogs(): List<String> {

        val file = getLogFile()

        return if (file.exists()) file.readLines() else emptyList()
    }

    // 🔥 limpar logs (só as primeiras linhas, já enviadas; as gravadas durante o envio ficam)

    @Synchronized
    fun limparLogsExibicao(enviadas: Int) {

        val file = getLogFile()

        if (file.exists()) {
            file.writeText(file.readLines().drop(enviadas).joinToString("") { it + "\n" })
        }

        Log.d("StorageManager", "LOGS LIMPOS")
    }

    // ==============================
    // HASH DA PLAYLIST
    // ==============================

    fun salvarPlaylistHash(hash: String?) {
        // Storing null through putString removes the key, so lerPlaylistHash then returns null.
        prefs.edit()
            .putString("playlist_hash", hash)
            .apply()
    }

    fun lerPlaylistHash(): String? {
        return prefs.getString("playlist_hash", null)
    }
}
