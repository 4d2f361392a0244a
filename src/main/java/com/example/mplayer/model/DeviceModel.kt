/*
 * Identifies a device by hardware_id, with app_version and ip optional and null by default.
 */
package com.example.mplayer.model

data class DeviceModel(
    val hardware_id: String,
    val app_version: String? = null,
    val ip: String? = null
)
