/*
 * Tests PlayerActivity's playback, the exhibition log in logs/exibicoes.log, and LogManager's
 * batched upload. Each exhibition is one pipe-separated line of seven fields. The panel answers
 * sync-app with ativo true and /logs with respostaLogs; if linhaDuranteEnvio is set, it appends
 * that line while the upload is in flight. The device is marked activated before each test.
 */
package com.example.mplayer

import android.net.Uri
import android.webkit.WebView
import androidx.media3.ui.PlayerView
import com.example.mplayer.activation.ActivationManager
import com.example.mplayer.logs.LogManager
import com.example.mplayer.model.PlaylistItem
import com.example.mplayer.storage.StorageManager
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    /**
     * Response for the /logs endpoint, swapped per test; for example, HTTP 500 checks that the
     * file is kept.
     */
    private var respostaLogs = json("{}")
    /**
     * Written to the log file from inside the dispatcher, after the upload has read the file but
     * before its response returns.
     */
    private var linhaDuranteEnvio: String? = null
    private lateinit var servidor: MockWebServer
    private var player: ActivityController<PlayerActivity>? = null
    /**
     * A getter, so each use builds a new StorageManager over the same app files.
     */
    private val storage get() = StorageManager(app)
    private val logExibicoes get() = File(app.filesDir, "logs/exibicoes.log")

    @Before
    fun preparar() {
        servidor = painelSimulado { req ->
            when {
                req.path!!.startsWith("/api/player/sync-app/") -> json("""{"ativo": true}""")
                req.path!!.endsWith("/logs") -> respostaLogs.also { linhaDuranteEnvio?.let { storage.salvarLogExibicao(it) } }
                else -> MockResponse().setResponseCode(404)
            }
        }
        marcarAtivado()
    }

    @After
    fun encerrar() {
        player?.pause()?.stop()?.destroy()
        ActivationManager.pararMonitoramento()
        servidor.shutdown()
    }

    /**
     * Creates the file and its parent folders, so the player finds that media already on disk.
     */
    private fun arquivo(caminho: String) = File(app.filesDir, caminho).apply { parentFile!!.mkdirs(); writeText("conteudo") }

    /**
     * Saves the items first so the activity starts with that playlist, and keeps the controller so
     * encerrar can tear it down.
     */
    private fun iniciarPlayer(vararg itens: PlaylistItem): PlayerActivity {
        storage.salvarPlaylist(itens.toList())
        return Robolectric.buildActivity(PlayerActivity::class.java).setup().also { player = it }.get()
    }

    /**
     * Blank lines are dropped, so a trailing newline does not count as an exhibition.
     */
    private fun linhasExibidas() = if (logExibicoes.exists()) logExibicoes.readLines().filter { it.isNotBlank() } else emptyList()

    // Job 8: a imagem pronta aparece na tela e, passado o seu tempo, a exibição vira uma linha de log
    @Test
    fun exibeImagemERegistraExibicao() {
        // The item's url storage/midias/cartaz.png is expected on disk at media/imagem/cartaz.png.
        arquivo("media/imagem/cartaz.png")
        val activity = iniciarPlayer(PlaylistItem(7, "imagem", "Cartaz", 1, url = "storage/midias/cartaz.png", campanha_id = 3))

        assertTrue(esperar { "Anúncio de Imagem" in textosNaTela(activity) })
        assertTrue(esperar { linhasExibidas().isNotEmpty() })
        // Seven fields: log id, timestamp, hardware id, title, type, media id and campaign id. The
        // hardware id comes out as unknown in this setup.
        val campos = linhasExibidas()[0].split("|")
        assertEquals(7, campos.size)
        assertEquals(listOf("unknown", "Cartaz", "imagem", "7", "3"), campos.drop(2))
    }

    // Job 9: as linhas vão em lote com a telemetria, e o arquivo é limpo quando o servidor aceita
    // (só das linhas enviadas: a exibição gravada durante o envio fica para o próximo)
    @Test
    fun enviaLogsComTelemetriaELimpa() {
        storage.salvarLogExibicao("log-1|1700000000000|hw|Cartaz|imagem|7|3")
        linhaDuranteEnvio = "log-2|1700000005000|hw|Menu|webview|8|3"
        // Calls the internal upload directly inside runBlocking, without waiting for any schedule.
        runBlocking { LogManager(app, storage).enviarLogsInterno("hw") }

        val pedido = servidor.takeRequest()
        assertEquals("/api/player/sync/hw/logs", pedido.path)
        val corpo = JsonParser.parseString(pedido.body.readUtf8()).asJsonObject
        val log = corpo.getAsJsonArray("logs")[0].asJsonObject
        // Pipe fields map to JSON keys, and the epoch millis becomes a yyyy-MM-dd HH:mm:ss string.
        assertEquals(listOf("log-1", "Cartaz", "imagem", "7", "3"),
            listOf("log_id", "titulo", "tipo", "midia_id", "campanha_id").map { log[it].asString })
        assertTrue(log["data_hora_exibicao"].asString.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        val telemetria = corpo.getAsJsonObject("telemetria")
        assertTrue(telemetria.has("ip_local") && telemetria.has("modelo") && telemetria.has("bateria"))
        // Only the lines that were sent are removed, so log-2, written during the request, is
        // still in the file.
        assertEquals("log-2|1700000005000|hw|Menu|webview|8|3\n", logExibicoes.readText())
    }

    @Test
    fun ramosDaExibicao() {
        // nada pronto: a tela espera
        var activity = iniciarPlayer(PlaylistItem(1, "imagem", "Sumida", 1, url = "storage/midias/sumida.png"))
        // The only item has no file. After two seconds, the screen must still show the waiting
        // text and nothing must be logged.
        esperar(2) { false }
        assertTrue("Aguardando conteúdo..." in textosNaTela(activity))
        assertTrue(linhasExibidas().isEmpty())
        // Tears down the first player before the second one starts with a new playlist.
        player!!.pause().stop().destroy()

        // item sem arquivo é pulado; webview vem de media/templates/<id>/index.html; vídeo passa o arquivo local ao ExoPlayer
        val index = arquivo("media/templates/3/index.html")
        val video = arquivo("media/video/clip.mp4")
        activity = iniciarPlayer(
            PlaylistItem(1, "imagem", "Sumida", 1, url = "storage/midias/sumida.png"),
            PlaylistItem(2, "webview", "Menu", 1, template_id = 3),
            PlaylistItem(3, "video", "Clip", 1, url = "storage/midias/clip.mp4")
        )
        assertTrue(esperar { acharView(activity, WebView::class.java)?.let { shadowOf(it).lastLoadedUrl } == "file://${index.absolutePath}" })
        assertTrue(esperar {
            acharView(activity, PlayerView::class.java)?.player?.currentMediaItem?.localConfiguration?.uri == Uri.parse("file://${video.absolutePath}")
        })
        assertTrue(esperar { linhasExibidas().size >= 2 })
        // Field 5 is the media id; item 1 has no file, so it must never be logged.
        assertTrue(linhasExibidas().none { it.split("|")[5] == "1" })
    }

    @Test
    fun ramosDoEnvioDeLogs() {
        // linhas com menos de 7 campos não vão; com HTTP 500 o arquivo fica
        storage.salvarLogExibicao("log-1|1700000000000|hw|Cartaz|imagem|7|3")
        // This line has only three fields, so it is left out of the batch, and the payload must
        // carry exactly one log.
        storage.salvarLogExibicao("quebrada|1700000000000|hw")
        respostaLogs = MockResponse().setResponseCode(500)
        runBlocking { LogManager(app, storage).enviarLogsInterno("hw") }

        val corpo = JsonParser.parseString(servidor.takeRequest().body.readUtf8()).asJsonObject
        assertEquals(1, corpo.getAsJsonArray("logs").size())
        // The server answered 500, so both lines, including the malformed one, stay in the file.
        assertEquals(2, linhasExibidas().size)
    }
}
