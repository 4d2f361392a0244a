/*
 * Tests the sync cycle PlayerActivity runs against sync-app/<id>. The reply's config is saved and
 * applied, pending exhibition logs are then uploaded, and comandos can reset or relaunch the app.
 * The panel returns whatever respostaSync holds and records each /logs body. A relaunch is
 * detected by scanning the started activities for MainActivity.
 */
package com.example.mplayer

import android.content.pm.ActivityInfo
import com.example.mplayer.activation.ActivationManager
import com.example.mplayer.storage.StorageManager
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    /**
     * Set by iniciarPlayer before the activity is built, so each player gets its own sync reply.
     */
    private var respostaSync = json("{}")
    private val logsRecebidos = mutableListOf<String>()
    private lateinit var servidor: MockWebServer
    private var player: ActivityController<PlayerActivity>? = null

    @Before
    fun preparar() {
        servidor = painelSimulado { req ->
            when {
                req.path!!.startsWith("/api/player/sync-app/") -> respostaSync
                req.path!!.endsWith("/logs") -> { logsRecebidos += req.body.readUtf8(); json("{}") }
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

    private fun iniciarPlayer(sync: MockResponse): PlayerActivity {
        // Destroys any previous player so only one PlayerActivity is live at a time.
        player?.pause()?.stop()?.destroy()
        respostaSync = sync
        return Robolectric.buildActivity(PlayerActivity::class.java).setup().also { player = it }.get()
    }

    /**
     * Drains the whole queue of started intents. Each call consumes them, so a later check sees
     * only new starts.
     */
    private fun iniciou(classe: Class<*>) = generateSequence { shadowOf(app).nextStartedActivity }
        .any { it.component?.className == classe.name }

    private fun relancou() = iniciou(MainActivity::class.java)

    // Job 4: config salva e aplicada (orientação, barra de debug com "Sync: Ns"), depois os logs são enviados
    @Test
    fun syncSalvaEAplicaConfigEEnviaLogs() {
        StorageManager(app).salvarLogExibicao("log-1|1700000000000|hw|Cartaz|imagem|7|3")
        // The config sets portrait orientation, turns on the debug bar, and gives sync and log
        // intervals of 30 and 60.
        val activity = iniciarPlayer(json("""{"ativo": true, "config": {"orientacao": "portrait", "show_debug": true, "sync_interval": 30, "log_interval": 60}}"""))

        assertTrue(esperar { logsRecebidos.isNotEmpty() })
        assertTrue(logsRecebidos[0].contains("\"log_id\":\"log-1\""))
        assertEquals("portrait", StorageManager(app).lerConfig()?.orientacao)
        assertTrue(esperar { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT })
        // The debug bar must show a text that matches Sync: <digits>s exactly.
        assertTrue(esperar { textosNaTela(activity).any { Regex("Sync: \\d+s").matches(it) } })
    }

    // Job 5: reset_device apaga preferências, logs e mídia, mantém playlist.json e relança o app
    @Test
    fun resetApagaDadosMantemPlaylistERelanca() {
        val storage = StorageManager(app)
        storage.salvarNomePonto("Loja 1")
        storage.salvarLogExibicao("linha")
        File(app.filesDir, "media/imagem").mkdirs()
        File(app.filesDir, "media/imagem/a.png").writeText("x")
        // playlist.json must survive the reset, unlike the preferences, logs and media.
        storage.salvarPlaylist(emptyList())

        iniciarPlayer(json("""{"ativo": true, "comandos": {"reset_device": true}}"""))

        assertTrue(esperar { relancou() })
        assertFalse(File(app.filesDir, "media").exists())
        assertFalse(File(app.filesDir, "logs/exibicoes.log").exists())
        assertTrue(File(app.filesDir, "playlist.json").exists())
        // With preferences cleared, the ponto name falls back to Desconhecido.
        assertEquals("Desconhecido", storage.lerNomePonto())
    }

    @Test
    fun ramosDoSyncEDosComandos() {
        // ativo false e 404: perde o flag de pareado e abre a ativação
        for (sync in listOf(json("""{"ativo": false}"""), MockResponse().setResponseCode(404))) {
            // Both an explicit ativo false and an HTTP 404 must clear the flag and open
            // activation, so the flag is set again each round after the previous round cleared it.
            marcarAtivado()
            iniciarPlayer(sync)
            assertTrue(esperar { !ActivationManager.isDispositivoAtivado(app) && iniciou(ActivationActivity::class.java) })
        }

        // restart_device relança sem apagar nada; com os dois comandos, vence o reset
        val midia = File(app.filesDir, "media/imagem/a.png").apply { parentFile!!.mkdirs(); writeText("x") }
        iniciarPlayer(json("""{"ativo": true, "comandos": {"restart_device": true}}"""))
        assertTrue(esperar { relancou() })
        // restart_device on its own leaves the media in place.
        assertTrue(midia.exists())
        iniciarPlayer(json("""{"ativo": true, "comandos": {"restart_device": true, "reset_device": true}}"""))
        // With both commands, the reset wins: the media is gone and the app relaunches.
        assertTrue(esperar { !midia.exists() && relancou() })
    }
}
