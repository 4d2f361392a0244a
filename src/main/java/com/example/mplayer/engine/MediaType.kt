package com.example.mplayer.engine

/**
 * Define os tipos de mídia suportados pelo renderizador.
 */
enum class MediaType {
    VIDEO,
    IMAGE,
    WEBVIEW,
    /**
     * PlayerController maps unrecognised type strings here.
     */
    NONE
}
