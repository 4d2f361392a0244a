package com.example.mplayer

import kotlinx.coroutines.flow.FlowCollector

internal class PlayerActivityOnCreateClosure3x1(
    private val activity: PlayerActivity
) : FlowCollector<Long> {

    override suspend fun emit(value: Long) {

        activity.syncTimerState.longValue = value
    }
}
