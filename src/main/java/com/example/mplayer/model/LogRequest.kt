/*
 * Bundles a hardware_id with log entries, each a string-to-string map, and telemetria values of
 * any type.
 */
package com.example.mplayer.model

data class LogRequest(
    val hardware_id: String,
    val logs: List<Map<String, String>>,
    val telemetria: Map<String, Any>
)
