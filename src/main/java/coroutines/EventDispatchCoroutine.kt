package coroutines

import android.content.Context
import com.pelririx.android.stats.EventTrackingCoroutine
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.InternalEventKey
import org.json.JSONObject

/**
 * Stores the event. Only when shouldDispatchImmediately is true does a stats request follow
 * (once initialised); false and null leave the event for the next scheduled request.
 */
internal suspend fun EventDispatchCoroutine(context: Context, event: Event, shouldDispatchImmediately: Boolean?) {
    if (shouldDispatchImmediately == true) {
        EventTrackingCoroutine(context, event).run()
    } else {
        StatsUtils.insertEvent(context, event)
    }
}

/**
 * Stores a PURCHASE_UPDATE event whose params are the given body.
 */
internal suspend fun PurchaseReportCoroutine(body: JSONObject) {
    val event = StatsUtils.makeEvent(InternalEventKey.PURCHASE_UPDATE, null)
    event.optionalParams = body.toString()
    EventTrackingCoroutine(PelririxStats.appContext, event).run()
}

suspend fun insertDauEvents(context: Context, events: List<Event>) {
    StatsUtils.insertEvents(context, events)
}
