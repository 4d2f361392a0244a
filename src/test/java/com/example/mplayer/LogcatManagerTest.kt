/*
 * Checks that LogcatManager uploads relevant device log lines to logdevice/<id> and drops the
 * HTTP, Retrofit and view noise. Robolectric log output is streamed to the file named by the
 * MPLAYER_LOGCAT environment variable, which the test comment says is read through stubs/logcat.
 * The panel answers every request with {}.
 */
package com.example.mplayer

import android.util.Log
import com.example.mplayer.sync.LogcatManager
import com.google.gson.JsonParser
import java.io.FileOutputStream
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogcatManagerTest {

    private lateinit var servidor: MockWebServer
    /**
     * Built once per test instance with the Robolectric application and stopped in encerrar, so no
     * upload outlives the server.
     */
    private val logcat = LogcatManager(app)

    @Before
    fun preparar() {
        // log do dispositivo vazio, como depois de um `logcat -c`
        ShadowLog.stream = PrintStream(FileOutputStream(System.getenv("MPLAYER_LOGCAT")), true)
        servidor = painelSimulado { json("{}") }
    }

    @After
    fun encerrar() {
        logcat.parar()
        servidor.shutdown()
    }

    // Job 10: as linhas relevantes do log (via stubs/logcat) vão para logdevice, sem o ruído
    @Test
    fun enviaLinhasRelevantesSemRuido() {
        // Two relevant lines come first. Three lines follow that contain MPlayer but are tagged
        // okhttp, Retrofit or ViewRootImpl, and all three must be filtered out.
        Log.d("MPlayerLog", "Playlist carregada com 3 itens")
        Log.e("Decoder", "ERROR falha ao abrir o vídeo clip.mp4")
        Log.d("okhttp.OkHttpClient", "MPlayer --> GET http://127.0.0.1/api/player/playlist")
        Log.d("Retrofit", "MPlayer resposta recebida")
        Log.d("ViewRootImpl", "MPlayer relayout da janela")

        // The hardware id "hw" becomes the last segment of the upload path.
        logcat.iniciar("hw", 1)
        val pedido = servidor.takeRequest(10, TimeUnit.SECONDS)

        assertNotNull(pedido)
        assertEquals("/api/player/logdevice/hw", pedido!!.path)
        // The body is JSON whose log field holds all the collected text as one string.
        val log = JsonParser.parseString(pedido.body.readUtf8()).asJsonObject["log"].asString
        assertTrue(log.contains("Playlist carregada com 3 itens") && log.contains("falha ao abrir o vídeo"))
        assertFalse(log.contains("GET http") || log.contains("resposta recebida") || log.contains("relayout"))
    }

    @Test
    fun regrasDoEnvio() {
        // texto relevante de 50 caracteres ou menos: nada é enviado
        Log.d("MPlayer", "curto")
        // Noise lines do not count toward the 50-character threshold. Only "curto" (5 characters)
        // is relevant, so nothing is sent.
        Log.d("okhttp", "MPlayer uma linha de ruído comprida que não conta para o envio")
        logcat.iniciar("hw", 1)
        // esperar with an always-false condition just pumps the main looper and real time for 3 s.
        esperar(3) { false }
        assertEquals(0, servidor.requestCount)

        // parar() interrompe o envio
        Log.d("MPlayerLog", "Uma linha relevante e comprida o bastante para ser enviada")
        assertNotNull(servidor.takeRequest(5, TimeUnit.SECONDS))
        // The request count is taken 500 ms after parar(), so an in-flight request can land first;
        // the count must then stay the same over the next 3 s.
        logcat.parar()
        Thread.sleep(500)
        val enviados = servidor.requestCount
        esperar(3) { false }
        assertEquals(enviados, servidor.requestCount)
    }
}
