/*
 * Finds the stored purchase and subscription order IDs that are absent from the given exclusion
 * lists.
 */
package app.stats.coroutines

import android.content.Context
import com.pelririx.android.stats.StatsUtils

suspend fun orderIdDiffCoroutine(context: Context, excludedIapEvents: List<String?>, excludedSubEvents: List<String?>): Pair<Set<String?>, Set<String?>> {
	// subtract returns a set, so duplicates collapse. For example, stored [a, b, b] minus [a]
	// gives {b}.
	val iap = StatsUtils.getAllIapEvents(context).map { it.orderId }.subtract(excludedIapEvents.toSet())
	val subs = StatsUtils.getAllSubEvents(context).map { it.orderId }.subtract(excludedSubEvents.toSet())
	return Pair(iap, subs)
}
