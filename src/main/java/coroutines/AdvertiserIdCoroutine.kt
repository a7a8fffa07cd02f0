package coroutines

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.loge

/**
 * Reads the advertising id from Google Play services and stores it. Where that fails (no Play
 * services, limited tracking), the listener gets an empty id.
 */
suspend fun fetchAdvertiserId(context: Context, onCompleteListener: (String) -> Unit) {
    val advertiserId = try {
        AdvertisingIdClient.getAdvertisingIdInfo(context).id.orEmpty()
    } catch (e: Exception) {
        loge(e) { e.message ?: "fetchAdvertiserId: exception" }
        ""
    }
    if (advertiserId.isNotEmpty()) {
        StatsUtils.prefs(context).advertisingId = advertiserId
    }
    onCompleteListener(advertiserId)
}
