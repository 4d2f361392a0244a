/*
 * Holds a playback and device status snapshot, where only the first five fields must be given.
 */
package com.example.mplayer.model

data class DebugInfo(
    val nomePonto: String,
    val currentIndex: Int,
    val totalItems: Int,
    val currentType: String,
    val timeLeft: Int,
    val syncTimeLeft: Long = 0L,
    val networkStatus: String = "Online",
    val batteryLevel: Int = 100,
    val itemId: String = ""
)
