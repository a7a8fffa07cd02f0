package app.stats.coroutines

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

/**
 * Does the same as SendStatsRequestTask, since both use PelririxStats.appContext.
 */
internal suspend fun SendStatsRequestAppContextTask() {
     StatsUtils.sendStatsRequest(PelririxStats.appContext)
}
