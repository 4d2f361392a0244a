/*
 * Carries two device command flags, both false unless a value sets them.
 */
package com.example.mplayer.model

data class CommandModel(
    val restart_device: Boolean = false,
    val reset_device: Boolean = false
)
