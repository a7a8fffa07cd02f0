/*
 * Records a viewed-ad event, then triggers a stats request on the main thread, but only once the
 * SDK is initialised.
 */
package app.stats.coroutines

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun adViewedCoroutine(event: Event) {
	StatsUtils.insertEvent(PelririxStats.appContext, event)
	PelririxStats.onAdViewed()
	
	// Before initialisation the event is only stored, not sent.
	if (PelririxStats.sdkState == SdkState.INITIALISED) {
		withContext(Dispatchers.Main) { onAdViewedOnMain() }
	}
}

private suspend fun onAdViewedOnMain() = SendStatsRequestTask()
