/*
 * Applies each emitted ConfigModel to PlayerActivity: it stores the model in configState, applies
 * its orientation and starts logcat reporting for this hardware id.
 */
package com.example.mplayer

import com.example.mplayer.model.ConfigModel
import kotlinx.coroutines.flow.FlowCollector

internal class ConfigCollector(
    private val activity: PlayerActivity,
    private val hardwareId: String
) : FlowCollector<ConfigModel?> {

    override suspend fun emit(value: ConfigModel?) {

        activity.configState.value = value

        activity.orientationManager.aplicarOrientacao(value?.orientacao)

        // A null config or a missing log_interval both fall back to 60.
        val intervalo = value?.log_interval ?: 60

        activity.logcatManager.iniciar(hardwareId, intervalo)
    }
}
