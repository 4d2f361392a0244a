/*
 * Fills the whole screen with black and centres the given text in 24 sp white type; the caller
 * supplies the message.
 */
package com.example.mplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun AguardandoConteudo(texto: String) {
    // The Box takes all the space its parent allows, so the text stays centred whatever the screen
    // size.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Text(texto, color = Color.White, fontSize = 24.sp)
    }
}
