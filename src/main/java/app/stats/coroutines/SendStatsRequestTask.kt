package app.stats.coroutines

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

/**
 * Sends a stats request with PelririxStats.appContext instead of a context from the caller.
 */
internal suspend fun SendStatsRequestTask() {
    StatsUtils.sendStatsRequest(PelririxStats.appContext)
}
