/*
 * Composes a black, full-screen activation view with four centred lines: a label, the activation
 * code, a status message and a countdown in seconds. All three changing values are read from
 * ActivationManager while composing, and this screen only displays them and never writes to them.
 */
package com.example.mplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.mplayer.activation.ActivationManager

/**
 * Tela de ativação: mostra o código que o operador digita no painel,
 * o status e a contagem até a próxima checagem.
 */
@Composable
fun ActivationScreen() {
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Código de ativação", color = Color.Gray, fontSize = 20.sp)
        Text(ActivationManager.activationCode.value, color = Color.White, fontSize = 72.sp, fontWeight = FontWeight.Bold)
        Text(ActivationManager.statusText.value, color = Color.White, fontSize = 20.sp)
        // The counter is printed as it is with an "s" suffix, so a value of 30 reads "Próxima
        // verificação em 30s".
        Text("Próxima verificação em ${ActivationManager.timerCounter.value}s", color = Color.Gray, fontSize = 16.sp)
    }
}
