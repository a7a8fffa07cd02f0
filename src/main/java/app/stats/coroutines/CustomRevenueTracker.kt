package app.stats.coroutines

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CustomRevenueTracker(
    event : Event,
    eventName: String,
    revenue: Double?,
    currency: String) {
    StatsUtils.insertEvent(
        context = PelririxStats.appContext,
        event = event
    )
    PelririxStats.onCustomRevenueOccurred(eventName,revenue,currency)
    // The event is stored and the revenue reported first. The stats request runs on the main
    // thread only when the SDK is INITIALISED.
    if (PelririxStats.sdkState == SdkState.INITIALISED) {
        withContext(Dispatchers.Main) {
            SendStatsRequestAppContextTask()
        }
    }
}
