/*
 * Checks the public dispatch calls end to end against the test server and the Firebase listener:
 * which events are sent at once and which are kept in storage, what params and bundles they carry,
 * how arguments are validated, and which calls refuse to run before initialise. Tests that call
 * initialise() wait for their events on the server. The others only register a Firebase listener,
 * so their results are read from Firebase names or from storage.
 */
package com.pelririx.android.stats

import app.stats.coroutines.SdkState
import com.pelririx.android.stats.ads.AdFormat
import com.pelririx.android.stats.ads.ApplovinImpressionProvider
import com.pelririx.android.stats.ads.CustomImpressionProvider
import com.pelririx.android.stats.ads.GoogleAdImpressionProvider
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.exceptions.InitException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DispatchTest : SdkTestSupport() {

    /**
     * The first call uses the default for shouldDispatchImmediately and is expected on the server.
     * The second passes false, so the event is only stored and the server must not have received
     * it.
     */
    @Test
    fun dispatchEventIsSentAtOnceOrKeptForLater() {
        initialise()
        PelririxStats.dispatchEvent(context, InternalEventKey.PURCHASE_CURRENT, mapOf("sku" to "coins"))
        assertEquals("coins", waitForReceived("purchase_current").getJSONObject("optional-params").getString("sku"))
        PelririxStats.dispatchEvent(context, InternalEventKey.PRODUCTS, null, shouldDispatchImmediately = false)
        waitUntil { storedEvents().any { it.name == InternalEventKey.PRODUCTS } }
        assertTrue(received("product_details_response_listener_response_event").isEmpty())
    }

    /**
     * With no value, the name becomes revenue_stream_id on the server and the generic occurred key
     * goes to Firebase. The Firebase event under the name itself carries an empty bundle.
     */
    @Test
    fun customRevenueEventWithoutValue() {
        initialise()
        PelririxStats.dispatchCustomRevenueEvent("LEVEL_UP")
        assertEquals("LEVEL_UP", waitForReceived("custom_revenue").getJSONObject("optional-params").getString("revenue_stream_id"))
        assertTrue("av_stats_custom_revenue_occurred" in firebaseNames())
        assertTrue(firebaseBundle("LEVEL_UP")!!.isEmpty)
    }

    /**
     * The name is upper-cased for the server (level_up becomes LEVEL_UP), while the Firebase key
     * keeps it as given and carries the value under av_revenue along with the currency.
     */
    @Test
    fun customRevenueEventWithValue() {
        initialise()
        PelririxStats.dispatchCustomRevenueEvent("level_up", 4.99, "USD")
        val params = waitForReceived("custom_revenue").getJSONObject("optional-params")
        assertEquals("LEVEL_UP", params.getString("revenue_stream_id"))
        assertEquals(4.99, params.getDouble("value"), 0.0)
        val bundle = firebaseBundle("level_up")!!
        assertEquals(4.99, bundle.getDouble("av_revenue"), 0.0)
        assertEquals("USD", bundle.getString("currency"))
    }

    /**
     * With the state at INITIALISING and no initialise() call, each bad argument must raise
     * IllegalArgumentException with its own message, not the InitException that
     * dispatchBeforeInitialiseThrows expects.
     */
    @Test
    fun customRevenueArgumentsAreValidatedInOrder() {
        PelririxStats.sdkState = SdkState.INITIALISING
        fun message(call: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { call() }.message
        assertEquals("Event name should contain only uppercase letters (A-Z), digits (0-9), and underscores (_)",
            message { PelririxStats.dispatchCustomRevenueEvent("LEVEL UP") })
        // A name of 256 chars is already rejected.
        assertEquals("Event name should not be longer then 256 chars", message { PelririxStats.dispatchCustomRevenueEvent("A".repeat(256)) })
        // A blank name is also rejected on the path that takes a value and a currency.
        assertEquals("Event name should not be null or blank", message { PelririxStats.dispatchCustomRevenueEvent(" ", 1.0, "USD") })
        assertEquals("Event currency should is null or blank", message { PelririxStats.dispatchCustomRevenueEvent("X", 1.0, " ") })
        assertEquals("Event currency should be 3 letters!", message { PelririxStats.dispatchCustomRevenueEvent("X", 1.0, "US") })
        // XYZ passes the three-letter check but is not among the known currency codes.
        assertEquals("Unknown currency, please use a valid currency!", message { PelririxStats.dispatchCustomRevenueEvent("X", 1.0, "XYZ") })
        // NaN is rejected even when the currency is valid.
        assertEquals("Event value is null or not a number", message { PelririxStats.dispatchCustomRevenueEvent("X", Double.NaN, "EUR") })
    }

    /**
     * Runs without initialise(). 21 views give 21 plain view events but only the _21 milestone,
     * with none for 5, 10 or 20; 5 clicks and 5 custom revenue calls each give only their _5
     * milestone.
     */
    @Test
    fun milestoneKeysGoOutOnTheirExactCount() {
        PelririxStats.listenToFirebaseEvents { name, bundle -> firebaseEvents += name to bundle }
        repeat(21) { PelririxStats.onAdViewed() }
        repeat(5) { PelririxStats.onAdClicked() }
        repeat(5) { PelririxStats.onCustomRevenueOccurred("X") }
        val names = firebaseNames()
        assertEquals(21, names.count { it == "av_stats_ad_viewed" })
        assertEquals(listOf("av_stats_ad_viewed_21"), names.filter { it.startsWith("av_stats_ad_viewed_") })
        assertEquals(listOf("av_stats_ad_clicked_5"), names.filter { it.startsWith("av_stats_ad_clicked_") })
        assertEquals(listOf("av_stats_custom_revenue_occurred_5"), names.filter { it.startsWith("av_stats_custom_revenue_occurred_") })
    }

    /**
     * The ad unit id reaches the server as adunit, and the plain view key goes to Firebase.
     */
    @Test
    fun adViewedEvent() {
        initialise()
        PelririxStats.dispatchAdViewedEvent("unit-1")
        assertEquals("unit-1", waitForReceived("ad_viewed").getJSONObject("optional-params").getString("adunit"))
        assertTrue("av_stats_ad_viewed" in firebaseNames())
    }

    /**
     * The ad unit id reaches the server as adunit, and the plain click key goes to Firebase.
     */
    @Test
    fun adClickedEvent() {
        initialise()
        PelririxStats.dispatchAdClickedEvent("unit-1")
        assertEquals("unit-1", waitForReceived("ad_clicked").getJSONObject("optional-params").getString("adunit"))
        assertTrue("av_stats_ad_clicked" in firebaseNames())
    }

    /**
     * An amount of 1_500_000 arrives as value 1.5, so it is divided by 1,000,000. The five
     * impression keys appear in this order, following the forEach in AdImpressionMainTask, which
     * gives each one its own copy of the same bundle.
     */
    @Test
    fun validGoogleImpressionIsSentUnderEveryImpressionKey() {
        initialise()
        PelririxStats.dispatchAdImpressionEvent(GoogleAdImpressionProvider(1_500_000, "USD", AdFormat.Banner, "unit-1", precisionType = 3))
        assertEquals("admob", waitForReceived("av_ad_impression").getJSONObject("optional-params").getString("ad_platform"))
        val keys = listOf("av_ad_impression", "av_ad_impression_2", "av_ad_impression_3", "av_ad_impression_4", "av_ad_impression_5")
        assertEquals(keys, firebaseNames().filter { it.startsWith("av_ad_impression") })
        assertEquals(1.5, firebaseBundle("av_ad_impression_5")!!.getDouble("value"), 0.0)
    }

    /**
     * precisionType 0 makes the impression invalid, so it is stored as av_ad_impression_error.
     * Because AdImpressionMainTask sends Firebase events only for valid impressions, no Firebase
     * name starts with av_ad_impression.
     */
    @Test
    fun invalidImpressionIsStoredAsAnError() {
        initialise()
        PelririxStats.dispatchAdImpressionEvent(GoogleAdImpressionProvider(1_500_000, "USD", precisionType = 0))
        waitForReceived("av_ad_impression_error")
        assertFalse(firebaseNames().any { it.startsWith("av_ad_impression") })
    }

    /**
     * Without initialise() the state is not INITIALISED, so AdImpressionMainTask sends no stats
     * request and both impressions are still found in storage. The AppLovin provider names itself
     * as both platform and source; the custom call takes its third argument as the platform and
     * reports the source as unknown.
     */
    @Test
    fun appLovinAndCustomImpressionsNameTheirPlatformAndSource() {
        PelririxStats.listenToFirebaseEvents { name, bundle -> firebaseEvents += name to bundle }
        PelririxStats.dispatchAdImpressionEvent(ApplovinImpressionProvider(0.5, precision = "exact", networkName = "AppLovin Bidding"))
        waitUntil { "av_ad_impression" in firebaseNames() }
        assertEquals("appLovin", firebaseBundle("av_ad_impression")!!.getString("ad_source"))
        assertEquals("appLovin", firebaseBundle("av_ad_impression")!!.getString("ad_platform"))
        PelririxStats.dispatchAdImpressionEvent(2.0, "EUR", "ironSource")
        waitUntil { firebaseNames().count { it == "av_ad_impression" } == 2 }
        assertEquals("ironSource", firebaseBundle("av_ad_impression")!!.getString("ad_platform"))
        assertEquals("unknown", firebaseBundle("av_ad_impression")!!.getString("ad_source"))
        waitUntil { storedEvents().count { it.name == InternalEventKey.AD_IMPRESSION } == 2 }
    }

    /**
     * As the asserts show, a Google impression is invalid with precisionType 7 or an amount of 0
     * and valid with an amount of 1 at precision 1. An AppLovin precision of undefined or empty is
     * invalid. A custom blank currency is invalid, while 0.01 EUR is valid.
     */
    @Test
    fun impressionValidityRules() {
        assertFalse(GoogleAdImpressionProvider(1_000_000, "USD", precisionType = 7).isValid())
        assertFalse(GoogleAdImpressionProvider(0, "USD", precisionType = 1).isValid())
        assertTrue(GoogleAdImpressionProvider(1, "USD", precisionType = 1).isValid())
        assertFalse(ApplovinImpressionProvider(1.0, precision = "undefined").isValid())
        assertFalse(ApplovinImpressionProvider(1.0, precision = "").isValid())
        assertFalse(CustomImpressionProvider(1.0, " ").isValid())
        assertTrue(CustomImpressionProvider(0.01, "EUR").isValid())
    }

    /**
     * 2_990_000 arrives as av_revenue 2.99. Of the two subscriptions, the one with the four-letter
     * currency XXXX sends nothing, so only one subscription event appears and it carries GPA.3.
     */
    @Test
    fun billingEventsGoToFirebaseByAction() {
        PelririxStats.listenToFirebaseEvents { name, bundle -> firebaseEvents += name to bundle }
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("coins", "GPA.1", 2_990_000, "USD", action = BillingAction.Purchase))
        waitUntil { "av_in_app_purchase" in firebaseNames() }
        assertEquals(2.99, firebaseBundle("av_in_app_purchase")!!.getDouble("av_revenue"), 0.0)
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("vip", "GPA.2", 1, "XXXX", action = BillingAction.Subscription))
        PelririxStats.dispatchBillingEvent(AndroidBillingClientProvider("vip", "GPA.3", 1, "EUR", action = BillingAction.Subscription))
        waitUntil { "av_in_app_subscription" in firebaseNames() }
        assertEquals("GPA.3", firebaseBundle("av_in_app_subscription")!!.getString("order_id"))
        assertEquals(1, firebaseNames().count { it == "av_in_app_subscription" })
    }

    /**
     * The raw JSON ends up under purchase in the stored event's params, next to an empty details
     * array.
     */
    @Test
    fun reportPurchaseStoresThePurchaseUpdate() {
        initialise()
        PelririxStats.reportPurchase("""{"orderId":"GPA.1"}""")
        val params = waitForReceived("purchases_updated_listener_event").getJSONObject("optional-params")
        assertEquals("GPA.1", params.getJSONObject("purchase").getString("orderId"))
        assertEquals(0, params.getJSONArray("details").length())
    }

    /**
     * A null key in the attribution map is dropped, leaving only campaign, and APP_OPEN gets its
     * own provider string.
     */
    @Test
    fun attributionDataLosesItsNullKeys() {
        initialise()
        PelririxStats.dispatchAttributionData(context, PelririxStats.AttributionDataType.APP_OPEN, mapOf(null to 1, "campaign" to "spring"))
        val params = waitForReceived("av_stats_conversion").getJSONObject("optional-params")
        assertEquals("appsflyer_app_open", params.getString("av_stats_attribution_provider"))
        val data = params.getJSONObject("av_stats_attribution_data")
        assertEquals(listOf("campaign"), data.keys().asSequence().toList())
    }

    /**
     * Without initialise(), each of these six calls throws InitException, whereas the view, click
     * and custom occurrence counters in milestoneKeysGoOutOnTheirExactCount run without it.
     */
    @Test
    fun dispatchBeforeInitialiseThrows() {
        val calls = listOf<() -> Unit>(
            { PelririxStats.dispatchEvent(context, InternalEventKey.DAU) },
            { PelririxStats.dispatchCustomRevenueEvent("X") },
            { PelririxStats.dispatchCustomRevenueEvent("X", 1.0, "EUR") },
            { PelririxStats.dispatchAdViewedEvent("unit") },
            { PelririxStats.dispatchAdClickedEvent("unit") },
            { PelririxStats.reportPurchase("{}") }
        )
        calls.forEach { assertThrows(InitException::class.java) { it() } }
    }
}
