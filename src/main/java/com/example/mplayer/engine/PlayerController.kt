package com.example.mplayer.engine

import android.content.Context
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Controlador para o motor de reprodução Media3 (ExoPlayer).
 * Responsável pelo gerenciamento de estado de mídia e controle de buffer.
 */
class PlayerController(context: Context) {

    private val TAG = "PLAYER_CONTROLLER"

    // Gerenciador de carga com limites conservadores
    private val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            1000,  // minBufferMs: Mínimo de 1 segundo
            3000,  // maxBufferMs: Máximo de 3 segundos
            1000,  // bufferForPlaybackMs: Início imediato
            1000   // bufferForPlaybackAfterRebufferMs
        )
        .setPrioritizeTimeOverSizeThresholds(true) // Prioriza o limite de tempo do buffer
        .setTargetBufferBytes(10 * 1024 * 1024)         // Limite de 10MB
        .build()

    /**
     * Playback starts muted and does not repeat. Replaying a video from the start is done through
     * restartCurrent.
     */
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).setLoadControl(loadControl).build().apply {
        repeatMode = Player.REPEAT_MODE_OFF
        volume = 0f         // Silencia a saída de áudio (mudo) por padrão.
        Log.d(TAG, "ExoPlayer inicializado com buffer controlado.")
    }

    private val _currentMediaType = MutableStateFlow(MediaType.NONE)
    val currentMediaType: StateFlow<MediaType> = _currentMediaType

    private val _currentUrl = MutableStateFlow<String?>(null)

    /**
     * Define o tipo atual do conteúdo.
     * Se não for vídeo, libera a Surface imediatamente.
     */
    fun loadContent(type: String, url: String) {
        // Accepts both "image" and "imagem". Case and surrounding spaces are ignored.
        val mediaType = when (type.lowercase().trim()) {
            "image", "imagem" -> MediaType.IMAGE
            "video" -> MediaType.VIDEO
            "webview" -> MediaType.WEBVIEW
            else -> MediaType.NONE
        }

        _currentMediaType.value = mediaType

        if (mediaType == MediaType.VIDEO) {
            playMedia(url)
        } else {
            // Desvincula a Surface para fotos/WebView e limpa o player.
            Log.d(TAG, "Liberando recursos de vídeo para: $mediaType")
            // For non-video content the player is emptied and detached from its Surface, so no
            // video frame stays bound to it.
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
            exoPlayer.setVideoSurface(null)
            exoPlayer.prepare()
        }
    }

    /**
     * Toca um novo vídeo, capturando erros de prepare().
     */
    fun playMedia(url: String) {
        // Caminhos locais absolutos (ex: /data/user/0/...) viram URIs file://
        val finalUri = if (url.startsWith("/")) "file://$url" else url

        // Evita recarregar o mesmo vídeo se ele já estiver em execução
        if (_currentUrl.value == finalUri && exoPlayer.isPlaying) {
            return
        }

        _currentUrl.value = finalUri

        // The previous item is dropped before the new one is set.
        exoPlayer.stop()
        exoPlayer.clearMediaItems()

        // The listener is one-shot: it calls play at the first READY and then removes itself. It
        // also removes itself on error, so listeners do not build up over successful or failed
        // loads.
        try {
            // Ouve o evento READY para dar play
            exoPlayer.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) {
                        exoPlayer.play()
                        // Remove o listener imediatamente após o uso
                        exoPlayer.removeListener(this)
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "Erro na reprodução: ${error.errorCodeName}")
                    exoPlayer.removeListener(this)
                }
            })

            val mediaItem = MediaItem.fromUri(finalUri)
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.prepare()
        } catch (e: Exception) {
            Log.e(TAG, "Erro crítico ao preparar mídia: ${e.message}")
        }
    }

    /**
     * Reinicia o vídeo atual do zero.
     */
    fun restartCurrent() {
        // Does nothing unless a video is loaded. In IDLE there is no prepared media to seek in.
        if (_currentMediaType.value == MediaType.VIDEO && exoPlayer.playbackState != Player.STATE_IDLE) {
            Log.d(TAG, "Reiniciando vídeo atual.")
            exoPlayer.seekTo(0)
            exoPlayer.play()
        }
    }

    fun stop() {
        exoPlayer.stop()
    }

    fun release() {
        exoPlayer.release()
    }
}
