package com.example.mplayer.util

import android.content.Context
import com.example.mplayer.activation.ActivationManager
import java.net.Inet4Address
import java.net.NetworkInterface

object DeviceUtils {

    // O mesmo id com que o dispositivo foi ativado no painel
    fun getHardwareId(context: Context): String = ActivationManager.getHardwareId(context)

    /**
     * IPv4 local do dispositivo (primeira interface ativa que não é loopback).
     */
    fun getIpAddress(): String {
        return try {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address }
                ?.hostAddress ?: "0.0.0.0"
        } catch (e: Exception) {
            "0.0.0.0"
        }
    }
}
