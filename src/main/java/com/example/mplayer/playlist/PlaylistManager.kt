/*
 * Keeps the player's current playlist in memory, cycles through it, and refreshes it from the
 * server or from local storage. carregarPlaylist fetches the playlist and stores the point name
 * and id. When the server hash matches the saved one it skips the update; otherwise it persists
 * the list and hash through StorageManager, replaces the in-memory list, restarts the cycle and
 * passes the items to DownloadManager. carregarLocal restores the last saved list, and
 * getProximoItem hands out items round-robin from whichever list is loaded.
 */
package com.example.mplayer.playlist

import android.content.Context
import android.util.Log
import com.example.mplayer.download.DownloadManager
import com.example.mplayer.model.PlaylistItem
import com.example.mplayer.network.RetrofitClient
import com.example.mplayer.storage.StorageManager

class PlaylistManager(
    private val context: Context,
    private val storage: StorageManager,
    private val downloadManager: DownloadManager
) {

    private var itens: List<PlaylistItem> = emptyList()
    private var indiceAtual = 0
    /**
     * Starts from the stored values, so the point name and id are available before any server
     * fetch succeeds.
     */
    var nomePonto: String = storage.lerNomePonto()

    var pontoId: Int = storage.lerPontoId()

    fun getItens(): List<PlaylistItem> = itens

    suspend fun carregarPlaylist(hardwareId: String): Boolean {
        return try {

            Log.d("PLAYLIST", "🔄 Buscando playlist do servidor")

            val api = RetrofitClient.create(context)

            val response = api.getPlaylist(hardwareId)

            val newHash = response.playlist_hash
            val oldHash = storage.lerPlaylistHash()

            /*
            ===================================
            SALVAR INFO DO PONTO
            ===================================
            */

            val info = response.ponto_info
            if (info != null) {
                nomePonto = info.nome_ponto ?: "Desconhecido"
                pontoId = info.id

                storage.salvarNomePonto(nomePonto)
                storage.salvarPontoId(pontoId)
            } else {
                Log.e("PLAYLIST", "⚠️ Aviso: ponto_info veio nulo da API")
            }

            /*
            ===================================
            SE HASH IGUAL NÃO ATUALIZA
            ===================================
            */

            if (!newHash.isNullOrEmpty() && newHash == oldHash) {
                // A null or empty hash never counts as unchanged. On a match the in-memory items
                // are left as they were, so they hold whatever carregarLocal or an earlier fetch
                // loaded.
                Log.d("PLAYLIST", "📦 Sem alterações (hash igual)")
                return true
            }

            /*
            ===================================
            ATUALIZAR PLAYLIST
            ===================================
            */

            Log.d("PLAYLIST", "🆕 Atualizando playlist")

            val novaPlaylist = response.playlist ?: emptyList()

            if (novaPlaylist.isEmpty()) {
                Log.w("PLAYLIST", "⚠️ Playlist vazia")
                // The empty case returns early without calling the downloader.
                itens = emptyList()
                storage.salvarPlaylist(emptyList())
                storage.salvarPlaylistHash(newHash)
                resetarCiclo()
                return true
            }

            storage.salvarPlaylistHash(newHash)
            storage.salvarPlaylist(novaPlaylist)

            itens = novaPlaylist
            resetarCiclo()

            Log.d("PLAYLIST", "📥 Total itens: ${itens.size}")

            // chama download
            downloadManager.baixarArquivos(itens)

            true

        } catch (e: Exception) {
            // Any failure, including network errors, yields false; point info saved before the
            // failure stays saved.
            Log.e("PLAYLIST", "❌ Erro ao carregar playlist", e)
            false
        }
    }

    fun carregarLocal() {
        itens = storage.lerPlaylist()
        resetarCiclo()
        Log.d("PLAYLIST", "📦 Local carregado: ${itens.size} itens")
    }

    fun getProximoItem(): PlaylistItem? {

        if (itens.isEmpty()) return null

        // Wraps around: with 3 items the calls return indices 0, 1 and 2, then index 3 resets to
        // 0.
        if (indiceAtual >= itens.size) {
            indiceAtual = 0
        }

        return itens[indiceAtual++]
    }

    fun resetarCiclo() {
        indiceAtual = 0
    }
}
