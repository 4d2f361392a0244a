/*
 * Shows the app name centred on black for two seconds, then hands control back through onFinish
 * and leaves navigation to the caller.
 */
package com.example.mplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Tela de abertura: mostra o nome do app por alguns segundos e chama onFinish uma vez.
 */
@Composable
fun SplashScreen(onFinish: () -> Unit) {
    // Keyed on Unit, the effect is not restarted by recomposition. If the splash leaves
    // composition before 2000 ms, the coroutine is cancelled and onFinish is not called.
    LaunchedEffect(Unit) {
        delay(2000)
        onFinish()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Text("MPlayer", color = Color.White, fontSize = 48.sp)
    }
}
