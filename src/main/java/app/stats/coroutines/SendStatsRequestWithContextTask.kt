/*
 * Sends a stats request using the caller's context rather than appContext.
 */
package app.stats.coroutines

import android.content.Context
import com.pelririx.android.stats.StatsUtils

internal suspend fun SendStatsRequestWithContextTask(context: Context) {
    StatsUtils.sendStatsRequest(context)
}
