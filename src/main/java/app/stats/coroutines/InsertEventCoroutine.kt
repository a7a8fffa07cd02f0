/*
 * Suspending wrapper that stores one event through StatsUtils.insertEvent.
 */
package app.stats.coroutines

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

suspend fun insertEventCoroutine(context: Context, event: Event) {
	StatsUtils.insertEvent(context, event)
}
