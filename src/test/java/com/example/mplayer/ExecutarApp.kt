package com.example.mplayer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.example.mplayer.activation.ActivationManager
import com.example.mplayer.config.AppConfig
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Comando de início (não faz parte do `mvn test` normal): roda o app a partir da MainActivity,
 * com o Robolectric fazendo o papel do Android, contra o painel em -Dservidor, por -Dsegundos.
 * Ex.: mvn test -Dtest=ExecutarApp -Dservidor=http://127.0.0.1:8000/ -Dsegundos=120 -Dtela=/tmp/tela.png
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ExecutarApp {

    @Test
    fun executar() {
        AppConfig.setServerUrl(app, System.getProperty("servidor") ?: "http://127.0.0.1:8000/")
        // A non-numeric -Dsegundos throws NumberFormatException before any activity is built.
        val segundos = (System.getProperty("segundos") ?: "120").toLong()
        // All live controllers in start order; the last one is used for the screenshot.
        val abertas = mutableListOf<ActivityController<out Activity>>(Robolectric.buildActivity(MainActivity::class.java).setup())
        println("-> MainActivity")

        // segundos is a Long, so the product cannot overflow Int; for example, 120 gives 120000
        // ms.
        val fim = System.currentTimeMillis() + segundos * 1000
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // o papel do gerenciador de activities: cria o que o app inicia e desmonta o que terminou
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
                @Suppress("UNCHECKED_CAST")
                val classe = Class.forName(intent.component!!.className) as Class<Activity>
                // Each activity is built with its intent, so extras set by the app reach onCreate.
                abertas += Robolectric.buildActivity(classe, intent).setup()
                println("-> ${classe.simpleName}")
            }
            // filter builds a separate list, so removing entries from abertas inside forEach does
            // not disturb the iteration.
            abertas.filter { it.get().isFinishing }.forEach {
                it.pause().stop().destroy()
                abertas -= it
                println("x ${it.get().javaClass.simpleName}")
            }
            Thread.sleep(100)
        }

        // A screenshot is taken only when a non-blank path was given and at least one activity is
        // still open.
        System.getProperty("tela")?.takeIf { it.isNotBlank() && abertas.isNotEmpty() }?.let { caminho ->
            val decor = abertas.last().get().window.decorView
            // If the decor view has zero width or height, createBitmap throws
            // IllegalArgumentException.
            val imagem = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(imagem))
            File(caminho).outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Tela salva em $caminho")
        }

        // Polling stops before teardown, so no later check can start another activity.
        ActivationManager.pararMonitoramento()
        abertas.forEach { it.pause().stop().destroy() }
    }
}
