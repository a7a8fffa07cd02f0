package com.pelririx.android.stats

import android.content.Context
import app.stats.coroutines.SendStatsRequestWithContextTask
import app.stats.coroutines.SdkState
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EventTrackingCoroutine(
    private val context: Context,
    private val event: Event,
) {

    suspend fun run() {

        // The event is stored before the state check, so it is kept even while the SDK is not yet
        // initialised.
        StatsUtils.insertEvent(context, event)

        // Once the SDK is initialised, continue on the main thread
        if (PelririxStats.sdkState == SdkState.INITIALISED) {
            // The stats request runs on the main dispatcher and suspends this caller until it
            // finishes.
            withContext(Dispatchers.Main) {
                SendStatsRequestWithContextTask(context)
            }
        }
    }

}
