/*
 * Launches MainActivity against a panel that always answers inactive with code 123456. The test
 * expects the splash text MPlayer, a start of ActivationActivity, MainActivity finishing, and at
 * least one request to the panel.
 */
package com.example.mplayer

import com.example.mplayer.activation.ActivationManager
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var servidor: MockWebServer

    @Before
    fun preparar() {
        servidor = painelSimulado { json("""{"ativo": false, "codigo": "123456"}""") }
    }

    @After
    fun encerrar() {
        // Stops the monitoring that MainActivity started, so nothing keeps polling after the
        // server shuts down.
        ActivationManager.pararMonitoramento()
        servidor.shutdown()
    }

    // Job 1: splash, depois monitoramento + ActivationActivity, e a MainActivity se fecha
    @Test
    fun splashAbreAtivacaoEFecha() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(esperar { "MPlayer" in textosNaTela(activity) })
        assertTrue(esperar { activity.isFinishing })
        val proxima = shadowOf(activity).nextStartedActivity
        assertEquals(ActivationActivity::class.java.name, proxima.component?.className)
        assertTrue(esperar { servidor.requestCount > 0 })
    }
}
