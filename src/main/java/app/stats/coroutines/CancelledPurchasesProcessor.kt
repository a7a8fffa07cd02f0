/*
 * Given the current IAP and subscription order IDs, StatsUtils reports which order IDs are
 * cancelled. Their stored events are deleted, and one Firebase event is sent for each removed ID.
 */
package app.stats.coroutines

import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.firebase.FirebaseKey

internal suspend fun CancelledPurchasesProcessor(
    context: Context,
    currentIapOrderIds: List<String>,
    currentSubsOrderIds: List<String>
) {

    val canceledPurchases =
        StatsUtils.extractCanceledPurchasesOrderIdSets(
            context,
            currentIapOrderIds,
            currentSubsOrderIds,
        )

    // The pair's first set holds IAP order IDs and its second holds subscription order IDs. Null
    // entries are skipped with no delete and no event.
    for (iapOrderId in canceledPurchases.first) {
        if (iapOrderId != null) {
            StatsUtils.deleteIapEvent(context, iapOrderId)
            PelririxStats.sendFirebaseEvent(FirebaseKey.IapCancelled.key)
        }
    }

    for (subscriptionOrderId in canceledPurchases.second) {
        if (subscriptionOrderId != null) {
            StatsUtils.deleteSubEvent(context, subscriptionOrderId)
            PelririxStats.sendFirebaseEvent(FirebaseKey.SubCancelled.key)
        }
    }
}
