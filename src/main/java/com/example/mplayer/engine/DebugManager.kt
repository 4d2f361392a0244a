package com.example.mplayer.engine

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.example.mplayer.model.DebugInfo
import com.example.mplayer.model.PlaylistItem

import java.util.Locale

/**
 * Gerenciador de estado para a tela de Debug interna.
 * Centraliza a exibição de telemetria do motor:
 * - Ponto atual
 * - Tipo de conteúdo
 * - Progresso da timeline
 */
class DebugManager {

    /**
     * Armazena os dados dinâmicos de execução do motor.
     */
    val debugInfo: MutableState<DebugInfo?> = mutableStateOf<DebugInfo?>(null)

    /**
     * Atualiza os dados de execução atual para exibição na overlay de debug.
     * Essa função deve ser chamada sempre que houver uma transição de mídia/ponto.
     */
    fun atualizar(
        item: PlaylistItem,
        index: Int,
        total: Int,
        timeLeft: Int,
        nomePonto: String
    ) {
        // Capitaliza a primeira letra do tipo de mídia
        val tipoFormatado = item.tipo.replaceFirstChar { char ->
            char.uppercase()
        }

        // Atualiza o estado que alimenta a overlay de debug
        debugInfo.value = DebugInfo(
            nomePonto = nomePonto,
            currentIndex = index,
            totalItems = total,
            currentType = tipoFormatado, // Tipo de mídia formatado
            timeLeft = timeLeft          // Tempo restante da exibição atual
        )
    }

    /**
     * Limpa os dados de debug, útil para transições de tela ou reinicializações 
     * onde o contexto da mídia ainda não foi estabelecido.
     */
    fun limpar() {
        // Setting null instead of an empty DebugInfo lets readers tell "no media context yet"
        // apart from a real item. Writing .value triggers recomposition in every Compose reader of
        // debugInfo, the same way each call to atualizar does.
        debugInfo.value = null
    }
}
