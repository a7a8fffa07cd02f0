package app.stats.coroutines

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AdClickTracker(event : Event) {
    StatsUtils.insertEvent(
        context = PelririxStats.appContext,
        event = event
    )

    PelririxStats.onAdClicked()

    // The click is always stored and reported, but the stats request runs only once the SDK is
    // INITIALISED.
    if (PelririxStats.sdkState == SdkState.INITIALISED) {
        withContext(Dispatchers.Main) {
            SendStatsRequestTask()
        }
    }

}
