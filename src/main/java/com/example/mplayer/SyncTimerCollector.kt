/*
 * Copies each Long from the sync timer flow into the activity's syncTimerState.
 */
package com.example.mplayer

import kotlinx.coroutines.flow.FlowCollector

internal class SyncTimerCollector(
    private val activity: PlayerActivity
) : FlowCollector<Long> {

    override suspend fun emit(value: Long) {

        activity.syncTimerState.longValue = value
    }
}
