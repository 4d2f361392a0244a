/*
 * Passes each download status from the flow into the activity's downloadStatusState after logging
 * it, and null statuses are stored too.
 */
package com.example.mplayer

import android.util.Log
import com.example.mplayer.download.DownloadStatus
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadStatusCollector(
    private val activity: PlayerActivity
) : FlowCollector<DownloadStatus?> {

    override suspend fun emit(value: DownloadStatus?) {

        Log.d("DOWNLOAD_UI", "Activity recebeu status: $value")

        activity.downloadStatusState.value = value
    }
}
