package coroutines

import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.IapEvent
import com.pelririx.android.stats.events.SubEvent
import com.pelririx.android.stats.firebase.FirebaseKey

/**
 * Stores one IapEvent per order id; a known id is left as it is.
 */
suspend fun insertIapEvent(context: Context, orderId: String) {
    val dao = StatsUtils.getDb(context).iapEventDao()
    if (!dao.existsByOrderId(orderId)) {
        dao.insert(IapEvent(orderId = orderId))
    }
}

/**
 * Stores the subscription, or raises its stored renew count, and reports the renewal. A renew
 * count that is not above the stored one was reported before and is skipped.
 */
suspend fun dispatchSubEvent(context: Context, subEvent: SubEvent) {
    val stored = StatsUtils.getSubEvent(context, subEvent.orderId)
    if (stored == null) {
        StatsUtils.insertSubEvent(context, subEvent)
    } else if (stored.renewCount < subEvent.renewCount) {
        StatsUtils.updateSubEvent(context, subEvent.orderId, subEvent.renewCount)
    } else {
        return
    }
    StatsUtils.sendSubEventToFirebase(subEvent.renewCount)
}

/**
 * Only the 5th, 10th and 20th renewals have a key; null sends nothing.
 */
internal fun sendRenewedEvent(eventName: FirebaseKey?) {
    if (eventName != null) {
        PelririxStats.sendFirebaseEvent(eventName.key)
    }
}
