/*
 * Holds display and timing settings, defaulting to landscape, 60 for both intervals and every show
 * flag off.
 */
package com.example.mplayer.model

data class ConfigModel(
    val orientacao: String = "landscape",
    val sync_interval: Int = 60,
    val log_interval: Int = 60,
    
    val show_toolbar: Boolean = false,
    val show_debug: Boolean = false,

    val show_clock: Boolean = false 
)
