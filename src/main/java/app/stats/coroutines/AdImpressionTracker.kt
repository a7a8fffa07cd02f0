/*
 * Records one ad impression: it builds an event from the provider's fields, stores it, and then
 * passes the validity flag and the provider to AdImpressionMainTask on the main thread.
 */
package app.stats.coroutines

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AdImpressionTracker(
    adImpressionProvider: AdImpressionProvider
    ) {
   // Validity is read once and reused, so the stored event key and the main-thread task always see
   // the same result.
   val valid = adImpressionProvider.isValid()
    // An invalid provider is still recorded, under AD_IMPRESSION_ERROR instead of AD_IMPRESSION,
    // with the same fields.
    val event = StatsUtils.makeEvent(
        if (valid) {
            InternalEventKey.AD_IMPRESSION
        } else {
            InternalEventKey.AD_IMPRESSION_ERROR
        },
        hashMapOf(
            "ad_platform" to adImpressionProvider.adPlatform,
            "ad_source" to adImpressionProvider.adSource,
            "ad_format" to adImpressionProvider.adFormat.name,
            "ad_unit_name" to adImpressionProvider.adUnitId,
            "value" to adImpressionProvider.value,
            "precision" to adImpressionProvider.precision,
            "currency" to adImpressionProvider.currency,
            "pelririx_source" to "stats_sdk",
            "pelririx_version" to "1.3.4.256-SNAPSHOT"
        )
    )
    StatsUtils.insertEvent(
        context = PelririxStats.appContext,
        event = event
    )

    withContext(Dispatchers.Main) {
        AdImpressionMainTask(valid,adImpressionProvider)
    }
}
