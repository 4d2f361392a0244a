/*
 * Draws the full-screen black player area and picks its content from the controller's current
 * media type. It can overlay a debug bar at the top and a download progress strip at the bottom.
 * The media type is collected as Compose state, so each new value from the controller recomposes
 * the screen and swaps the component shown. Children of the Box are drawn in order, so the debug
 * bar and download strip sit above the media.
 */
package com.example.mplayer.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.mplayer.download.DownloadManager
import com.example.mplayer.download.DownloadStatus
import com.example.mplayer.engine.MediaType
import com.example.mplayer.engine.PlayerController
import com.example.mplayer.model.ConfigModel
import com.example.mplayer.model.DebugInfo
import com.example.mplayer.model.PlaylistItem
import com.example.mplayer.ui.components.AguardandoConteudo
import com.example.mplayer.ui.components.DebugBar
import com.example.mplayer.ui.components.ImageComponent
import com.example.mplayer.ui.components.VideoComponent
import com.example.mplayer.ui.components.WebViewComponent

/**
 * itemTimeLeft, syncInterval and syncTimer are only passed on to DebugBar, and item may be null
 * while nothing is loaded.
 */
@Composable
fun PlayerScreen(
    playerController: PlayerController,
    item: PlaylistItem?,
    downloadManager: DownloadManager,
    debugInfo: DebugInfo?,
    config: ConfigModel?,
    itemTimeLeft: Long,
    syncInterval: Int,
    downloadStatus: DownloadStatus?,
    aguardandoConteudo: Boolean,
    syncTimer: Long
) {

    // Coleta o tipo de mídia atual (vídeo, imagem ou WebView)
    val currentMediaType by playerController.currentMediaType.collectAsState()

    // TopStart is only the default; the debug bar and download strip set their own alignment with
    // Modifier.align.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {

        // Runs on each recomposition of this content, not only when the item changes.
        Log.d("PLAYER_SCREEN", "MEDIA TYPE ATUAL = $currentMediaType | ITEM = $item")

        /* ---------------------------------------------
           EXIBIÇÃO DO CONTEÚDO DA TELA (vídeo/imagem/web)
           --------------------------------------------- */
        when {
            // Caso ainda esteja aguardando conteúdo mostra tela padrão
            aguardandoConteudo || currentMediaType == MediaType.NONE -> {
                // The waiting flag wins over any media type, so a loaded video stays hidden while
                // it is true; with no item the default text is shown.
                AguardandoConteudo(item?.titulo ?: "Aguardando conteúdo...")
            }

            // Exibe vídeo
            currentMediaType == MediaType.VIDEO -> {
                // The video gets the controller itself, not a URL from the item.
                VideoComponent(playerController)
            }

            // Exibe imagem
            currentMediaType == MediaType.IMAGE -> {
                // A null item passes an empty string as the URL.
                ImageComponent(item?.url ?: "")
            }

            // Exibe conteúdo via WebView
            currentMediaType == MediaType.WEBVIEW -> {
                val path = item?.template_path
                // A null or blank template path shows a waiting screen with an error text instead
                // of a WebView.
                if (!path.isNullOrBlank()) WebViewComponent(path)
                else AguardandoConteudo("WebView inválido")
            }
        }

        /* ---------------------------------------------
           DEBUG BAR (somente se habilitado no config)
           --------------------------------------------- */
        if (config?.show_debug == true) {
            // A null show_debug counts as off, and a null debugInfo is replaced by placeholder
            // values.
            DebugBar(debugInfo ?: DebugInfo("N/A", 0,0,"none",0), itemTimeLeft, syncInterval,syncTimer, Modifier.align(Alignment.TopCenter))
        }

        /* ---------------------------------------------
           Indicador de progresso de download
           --------------------------------------------- */
        if (downloadStatus != null) {
            // Shown whenever a status exists, as a 75% opaque black strip across the full width at
            // the bottom.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.75f))
                    .padding(10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Renders, for example, "Baixando clip - 42%".
                Text(
                    text = "Baixando ${downloadStatus.nome} - ${downloadStatus.percentual}%",
                    color = Color.White
                )
            }
        }
    }
}
