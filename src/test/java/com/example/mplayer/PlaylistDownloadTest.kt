/*
 * Tests PlaylistManager and DownloadManager against a panel that serves a playlist by hardware id
 * and media files by path, recording every request path in pedidos. carregarPlaylist fetches the
 * playlist, stores it with its hash and ponto info, and passes the items to DownloadManager.
 * DownloadManager's status names the item being fetched and returns to null when done. Two special
 * paths simulate a dropped connection and a slow, throttled body.
 */
package com.example.mplayer

import com.example.mplayer.download.DownloadManager
import com.example.mplayer.model.PlaylistItem
import com.example.mplayer.playlist.PlaylistManager
import com.example.mplayer.storage.StorageManager
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistDownloadTest {

    /**
     * Two items: an image under storage/midias, and a webview template whose file list is relative
     * to storage/.
     */
    private val playlistCompleta = """{"ponto_info": {"id": 5, "hardware_id": "hw", "nome_ponto": "Loja Centro"},
        "playlist_hash": "h1", "playlist": [
        {"id": 1, "tipo": "imagem", "titulo": "Cartaz", "duracao": 5, "url": "storage/midias/cartaz.png"},
        {"id": 2, "tipo": "webview", "titulo": "Menu", "duracao": 5, "template_id": 3, "template_files": ["templates/3/index.html"]}]}"""
    /**
     * Mutable so a test can swap in an empty playlist or a new hash.
     */
    private var playlist = playlistCompleta
    /**
     * Served file contents keyed by request path; tests add entries for the download rules.
     */
    private val arquivos = mutableMapOf(
        "/storage/midias/cartaz.png" to "imagem-cartaz",
        "/storage/templates/3/index.html" to "<html>menu</html>"
    )
    private val pedidos = mutableListOf<String>()
    private lateinit var servidor: MockWebServer
    private val storage get() = StorageManager(app)

    @Before
    fun preparar() {
        servidor = painelSimulado { req ->
            pedidos += req.path!!
            when {
                req.path == "/api/player/playlist/hw" -> json(playlist)
                // A 64 KiB body cut off mid-response, to check that a partial download leaves no
                // file behind.
                req.path == "/storage/midias/cortado.png" -> MockResponse().setBody("x".repeat(65536)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                // 8 KiB sent 1 KiB every 150 ms, about 1.2 s in total, long enough for the status
                // to show Lento.
                req.path == "/storage/midias/lento.png" -> MockResponse().setBody("x".repeat(8192)).throttleBody(1024, 150, TimeUnit.MILLISECONDS)
                arquivos.containsKey(req.path) -> MockResponse().setBody(arquivos.getValue(req.path!!))
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    @After
    fun encerrar() = servidor.shutdown()

    /**
     * Lowercase hex MD5, the form of the hash values given to the download items.
     */
    private fun md5(texto: String) = MessageDigest.getInstance("MD5").digest(texto.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Downloading is done when the status is back to null and the template, the last item, is on
     * disk.
     */
    private fun baixouTudo(dm: DownloadManager) = esperar { dm.status.value == null && File(app.filesDir, "media/templates/3/index.html").exists() }

    // Jobs 6, 7 e 3: playlist salva com hash e ponto; arquivos baixados do servidor configurado para onde o player procura
    @Test
    fun playlistSalvaEArquivosBaixados() {
        val dm = DownloadManager(app)
        assertTrue(runBlocking { PlaylistManager(app, storage, dm).carregarPlaylist("hw") })

        assertEquals("h1", storage.lerPlaylistHash())
        assertEquals("Loja Centro", storage.lerNomePonto())
        assertEquals(5, storage.lerPontoId())
        assertEquals(2, storage.lerPlaylist().size)
        assertTrue(baixouTudo(dm))
        // Images map from storage/midias/<name> to media/imagem/<name>, and templates from
        // storage/templates/... to media/templates/....
        assertEquals("imagem-cartaz", File(app.filesDir, "media/imagem/cartaz.png").readText())
        assertEquals("<html>menu</html>", File(app.filesDir, "media/templates/3/index.html").readText())
    }

    @Test
    fun regrasDaPlaylist() {
        val dm = DownloadManager(app)
        val pm = PlaylistManager(app, storage, dm)
        runBlocking { pm.carregarPlaylist("hw") }
        assertTrue(baixouTudo(dm))

        // mesmo hash: nada é regravado nem baixado
        File(app.filesDir, "playlist.json").delete()
        // playlist.json was just deleted. The hash is still h1, so the call must not rewrite it,
        // and only the playlist endpoint may be requested.
        pedidos.clear()
        assertTrue(runBlocking { pm.carregarPlaylist("hw") })
        assertFalse(File(app.filesDir, "playlist.json").exists())
        assertEquals(listOf("/api/player/playlist/hw"), pedidos)

        // playlist vazia limpa a salva
        playlist = """{"ponto_info": {"id": 5, "hardware_id": "hw", "nome_ponto": "Loja Centro"}, "playlist_hash": "h2", "playlist": []}"""
        // A new hash, h2, with no items clears both the saved playlist and the in-memory list.
        assertTrue(runBlocking { pm.carregarPlaylist("hw") })
        assertTrue(storage.lerPlaylist().isEmpty() && pm.getItens().isEmpty())

        // sem servidor: false, e a playlist salva continua
        playlist = playlistCompleta
        // Reloads h1 first and then goes offline. The failed fetch returns false and leaves both
        // copies of the two items in place.
        runBlocking { pm.carregarPlaylist("hw") }
        servidor.shutdown()
        assertFalse(runBlocking { pm.carregarPlaylist("hw") })
        assertEquals(2, pm.getItens().size)
        assertEquals(2, storage.lerPlaylist().size)
    }

    @Test
    fun regrasDoDownload() {
        val dm = DownloadManager(app)
        // The local file's MD5 matches the item's hash, so it is kept and never requested.
        val igual = File(app.filesDir, "media/imagem/igual.png").apply { parentFile!!.mkdirs(); writeText("local") }
        // The local content does not match the given hash, so the new file is downloaded over it.
        val diferente = File(app.filesDir, "media/imagem/diferente.png").apply { writeText("velho") }
        arquivos["/storage/midias/igual.png"] = "novo"
        arquivos["/storage/midias/diferente.png"] = "novo"

        // Items 3 and 4 use .. to point outside the media folders and must be refused without any
        // request. Items 5 and 6 have no hash and are fetched.
        dm.baixarArquivos(listOf(
            PlaylistItem(1, "imagem", "Igual", 5, url = "storage/midias/igual.png", hash = md5("local")),
            PlaylistItem(2, "imagem", "Diferente", 5, url = "storage/midias/diferente.png", hash = md5("novo")),
            PlaylistItem(3, "webview", "Fora", 5, template_id = 9, template_files = listOf("../../fora.html")),
            PlaylistItem(4, "imagem", "Fora2", 5, url = "storage/.."),
            PlaylistItem(5, "imagem", "Lento", 5, url = "storage/midias/lento.png"),
            PlaylistItem(6, "imagem", "Cortado", 5, url = "storage/midias/cortado.png")
        ))

        // o progresso mostra o título enquanto baixa, e volta a null no fim
        assertTrue(esperar { dm.status.value?.nome == "Lento" })
        assertTrue(esperar { "/storage/midias/cortado.png" in pedidos && dm.status.value == null })
        // All 8192 bytes arrive despite the throttling.
        assertEquals(8192L, File(app.filesDir, "media/imagem/lento.png").length())
        // a conexão caiu no meio: nada fica no destino, que assim não passa por pronto nem por atualizado
        assertFalse(File(app.filesDir, "media/imagem/cortado.png").exists())

        assertEquals("local", igual.readText())
        assertEquals("novo", diferente.readText())
        // The ../../ template path must not escape to the parent of filesDir.
        assertFalse(File(app.filesDir.parentFile, "fora.html").exists())
        // Only these three paths, in item order: igual is skipped by its hash, and the two
        // traversal items never reach the network.
        assertEquals(listOf("/storage/midias/diferente.png", "/storage/midias/lento.png", "/storage/midias/cortado.png"), pedidos)
    }
}
