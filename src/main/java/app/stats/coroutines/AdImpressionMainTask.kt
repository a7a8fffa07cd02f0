package app.stats.coroutines

import android.os.Bundle
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.ads.AdImpressionProvider

/**
 * A valid impression goes to Firebase under every ad impression key, with its values. Then, once
 * initialised, a stats request follows.
 */
internal suspend fun AdImpressionMainTask(valid: Boolean, provider: AdImpressionProvider) {
    if (valid) {
        val bundle = Bundle().apply {
            putString("ad_platform", provider.adPlatform)
            putString("ad_source", provider.adSource)
            putString("ad_format", provider.adFormat.name)
            putString("ad_unit_name", provider.adUnitId)
            putDouble("value", provider.value)
            putString("currency", provider.currency)
            putString("precision", provider.precision)
        }
        StatsUtils.getRelevantAdImpressionEvents().forEach {
            PelririxStats.sendFirebaseEvent(it.key, Bundle(bundle))
        }
    }
    if (PelririxStats.sdkState == SdkState.INITIALISED) {
        SendStatsRequestTask()
    }
}
