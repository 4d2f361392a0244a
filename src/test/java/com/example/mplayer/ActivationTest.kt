/*
 * Robolectric tests for the activation flow against a simulated panel. The code-generation
 * endpoint always returns code 482913, and every other path answers with the current ativoNoPainel
 * flag. The tests drive ActivationManager's monitoring directly. They check its shared statusText,
 * activationCode and saved activated flag, and which activity ActivationActivity starts.
 */
package com.example.mplayer

import com.example.mplayer.activation.ActivationManager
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

@RunWith(RobolectricTestRunner::class)
class ActivationTest {

    /**
     * The dispatcher reads this on each request, so flipping it changes what the panel reports on
     * the next check.
     */
    private var ativoNoPainel = false
    private lateinit var servidor: MockWebServer

    @Before
    fun preparar() {
        // ActivationManager keeps its status and code across tests, so both are reset before each
        // run.
        ActivationManager.statusText.value = "Verificando..."
        ActivationManager.activationCode.value = "..."
        servidor = painelSimulado { req ->
            when (req.path) {
                "/api/player/gerar-codigo" -> json("""{"ativo": false, "codigo": "482913", "expires_in": 600}""")
                else -> json("""{"ativo": $ativoNoPainel}""")
            }
        }
    }

    @After
    fun encerrar() {
        // Monitoring and the activation callback are global, so they are cleared to keep one
        // test's polling from reaching the next test's server.
        ActivationManager.pararMonitoramento()
        ActivationManager.onDeviceActivated = null
        servidor.shutdown()
    }

    // Job 2: código do painel na tela; quando o painel ativa, salva e abre o PlayerActivity
    @Test
    fun mostraCodigoEAbrePlayerQuandoPainelAtiva() {
        val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        assertTrue(esperar { "482913" in textosNaTela(activity) })
        assertEquals("Aguardando ativação no painel", ActivationManager.statusText.value)
        // The first recorded request is the activation check, made before any code is generated.
        assertEquals("/api/player/checar-ativacao", servidor.takeRequest().path)

        ativoNoPainel = true
        // Restarting monitoring forces an immediate check instead of waiting for the 30 s
        // interval.
        ActivationManager.pararMonitoramento() // próxima checagem já, sem esperar os 30 s
        ActivationManager.iniciarMonitoramento(app)

        assertTrue(esperar { activity.isFinishing })
        assertTrue(ActivationManager.isDispositivoAtivado(app))
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun ramosDaAtivacao() {
        // já pareado: direto para o PlayerActivity
        marcarAtivado()
        val ativa = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        assertEquals(PlayerActivity::class.java.name, shadowOf(ativa).nextStartedActivity.component?.className)
        assertTrue(ativa.isFinishing)

        // salvo como pareado, mas o painel responde ativo false: perde o flag e pede código
        ActivationManager.iniciarMonitoramento(app)
        // The panel still answers ativo false here, so the saved flag is dropped and a new code,
        // 482913, is fetched.
        assertTrue(esperar { !ActivationManager.isDispositivoAtivado(app) && ActivationManager.activationCode.value == "482913" })
        ActivationManager.pararMonitoramento()

        // sem servidor: offline
        servidor.shutdown()
        // The server is shut down, so the connection fails and the activity must report offline
        // and stay unactivated.
        Robolectric.buildActivity(ActivationActivity::class.java).setup()
        assertTrue(esperar { ActivationManager.statusText.value == "Offline. Tentando novamente..." })
        assertFalse(ActivationManager.isDispositivoAtivado(app))
    }
}
