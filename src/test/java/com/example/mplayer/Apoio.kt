package com.example.mplayer

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.mplayer.config.AppConfig
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Apoio dos testes: o painel simulado (MockWebServer) e a espera pelo looper principal.

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

/** Sobe um MockWebServer em 127.0.0.1 que responde por caminho, e aponta o app para ele. */
fun painelSimulado(resposta: (RecordedRequest) -> MockResponse): MockWebServer {
    // Runs before any activity starts, so the Compose dispatcher is bound to this test's
    // Choreographer.
    reiniciarDespachanteCompose()
    val servidor = MockWebServer()
    servidor.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = resposta(request)
    }
    // Port 0 lets the OS choose a free port; the server URL below uses the port actually bound.
    servidor.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    // The URL ends in "/" because the app appends paths such as "api/player/..." to it.
    AppConfig.setServerUrl(app, "http://127.0.0.1:${servidor.port}/")
    return servidor
}

/**
 * O Robolectric reinicia o looper principal e o Choreographer entre testes, mas o AndroidUiDispatcher.Main
 * do Compose é um só por JVM: um agendamento perdido no reinício o trava para os testes seguintes.
 * Aponta-o para o Choreographer novo, solta os agendamentos e volta a despachar o que ficou na fila.
 */
fun reiniciarDespachanteCompose() {
    // These are private fields read by reflection. If they are renamed, getDeclaredField throws
    // NoSuchFieldException and every test using the simulated panel fails.
    val despachante = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    for ((campo, valor) in listOf("choreographer" to Choreographer.getInstance(),
            "scheduledTrampolineDispatch" to false, "scheduledFrameDispatch" to false)) {
        AndroidUiDispatcher::class.java.getDeclaredField(campo).apply { isAccessible = true }.set(despachante, valor)
    }
    // An empty task forces the dispatcher to schedule again on the new Choreographer, which drains
    // what was already queued.
    despachante.dispatch(EmptyCoroutineContext, Runnable { })
}

/**
 * No status is set, so MockResponse answers 200.
 */
fun json(corpo: String) = MockResponse().setBody(corpo)

/** Marca o dispositivo como já pareado, como o ActivationManager salva. */
fun marcarAtivado() = app.getSharedPreferences("mplayer_prefs", Context.MODE_PRIVATE)
    .edit().putBoolean("is_activated", true).commit()

/** Bombeia o looper principal em passos curtos até a condição valer (tempo real). */
fun esperar(segundos: Int = 10, condicao: () -> Boolean): Boolean {
    // The timeout uses wall-clock time because replies come from the server thread, and advancing
    // looper time alone won't deliver them.
    val fim = System.currentTimeMillis() + segundos * 1000L
    while (System.currentTimeMillis() < fim) {
        if (condicao()) return true
        // Advances the main looper by 100 ms and runs due tasks; the sleep gives real-time
        // background threads time to progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
    }
    // One last check, so a condition that became true during the final sleep still counts.
    return condicao()
}

/** A primeira view do tipo dado na janela da activity. */
fun <T> acharView(activity: Activity, tipo: Class<T>): T? {
    // Depth-first pre-order search: the outermost match wins over any nested one.
    fun achar(v: View): T? = if (tipo.isInstance(v)) tipo.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { achar(g.getChildAt(it)) } }
    return achar(activity.window.decorView)
}

/** Textos e descrições que a tela Compose da activity mostra. */
fun textosNaTela(activity: Activity): List<String> {
    fun coletar(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) + n.children.flatMap { coletar(it) }
    // Returns an empty list while no Compose root is attached, so callers of esperar just keep
    // polling.
    return acharView(activity, ViewRootForTest::class.java)?.let { coletar(it.semanticsOwner.unmergedRootSemanticsNode) } ?: emptyList()
}
