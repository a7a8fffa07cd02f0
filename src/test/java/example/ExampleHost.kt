/*
 * Plays one host session from install to final printout. Each dispatch is followed by
 * waitForReceived on the name the server records it under, so all three events are in before the
 * report. The report reads the SDK's stored preferences and the server's recorded requests and
 * events, and asserts nothing.
 */
package example

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.SdkTestSupport
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.ads.AdFormat
import com.pelririx.android.stats.ads.GoogleAdImpressionProvider
import com.pelririx.android.stats.events.InternalEventKey
import org.junit.Test

/**
 * The example host app: mvn -B test -Dtest=ExampleHost. Installed from the stand-in Play Store with
 * a referrer, it initialises the SDK against the stand-in traffic server, dispatches three events
 * and prints what each side ended up with.
 */
class ExampleHost : SdkTestSupport() {

    @Test
    fun run() {
        installPlayStore("utm_source=example&utm_medium=banner")
        initialise()
        PelririxStats.dispatchEvent(context, InternalEventKey.PURCHASE_CURRENT, mapOf("sku" to "coins_100"))
        waitForReceived("purchase_current")
        // This reaches the server as a "custom_revenue" event rather than under the name passed
        // here.
        PelririxStats.dispatchCustomRevenueEvent("LEVEL_UP", 4.99, "USD")
        waitForReceived("custom_revenue")
        PelririxStats.dispatchAdImpressionEvent(
            GoogleAdImpressionProvider(1_500_000, "USD", AdFormat.Banner, "home_banner", precisionType = 3)
        )
        waitForReceived("av_ad_impression")

        // Missing keys print their defaults, an empty string or 0.
        val prefs = StatsUtils.localPrefs.prefs
        println("== Firebase events the app received:")
        // Each bundle is listed as key to value; an event with no bundle prints its name only.
        firebaseEvents.forEach { (name, bundle) -> println("  $name ${bundle?.keySet()?.associateWith { bundle.get(it) } ?: ""}") }
        println("== Stored by the SDK: cgid=${prefs.getString("cgid", "")} log_batch=${prefs.getInt("log_batch", 0)}" +
            " config_request_interval=${prefs.getInt("config_request_interval", 0)}" +
            " stats_request_interval=${prefs.getInt("stats_request_interval", 0)}" +
            " install_referer=${prefs.getString("install_referer", "")}")
        println("== The traffic server received ${server.configRequests.size} config request(s):")
        server.configRequests.forEach { println("  $it") }
        println("== and these events in stats batches:")
        // optional-params is printed only when the event carries it.
        server.receivedEvents.forEach { println("  ${it.getString("name")} ${it.optJSONObject("optional-params") ?: ""}") }
    }
}
