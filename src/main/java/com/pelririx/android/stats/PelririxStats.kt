/*
 * Public entry point of the stats SDK: callers initialise it from the main process, register a
 * Firebase callback, then report events, ad activity, revenue and purchases. Most dispatch methods
 * validate their arguments, build an event through StatsUtils and hand it to work launched on a
 * new IO coroutine scope, so they return before that work runs. Firebase events all pass through
 * sendFirebaseEvent, which buffers them until a callback exists and flushes the buffer in order
 * before the next event. Since appContext is lateinit, initialise must run before the ad counters,
 * revenue counters or listenToFirebaseEvents touch it.
 */
package com.pelririx.android.stats

import android.os.Build
import android.os.Bundle
import android.content.Context
import app.stats.threads.JsonBuilder
import startup.InitialiseHandlerThread
import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.ads.CustomImpressionProvider
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.exceptions.AdUnitException
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.firebase.getRelevantAdClickedEvents
import com.pelririx.android.stats.firebase.getRelevantAdViewedEvents
import com.pelririx.android.stats.firebase.getRelevantCustomRevenueOccurredEvents
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import app.stats.coroutines.AdClickTracker
import app.stats.coroutines.AdImpressionTracker
import app.stats.coroutines.adViewedCoroutine
import app.stats.coroutines.billingEventCoroutine
import app.stats.coroutines.CustomRevenueTracker
import app.stats.coroutines.SdkState
import coroutines.InitialiseCoroutine
import coroutines.EventDispatchCoroutine
import coroutines.PurchaseReportCoroutine
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

object PelririxStats {
    const val TAG = "PelririxStats"
    /**
     * Volatile so every thread reads the latest value. Only NOT_INITIALISED is tested here: the
     * event, revenue, ad and purchase dispatchers throw InitException in that state, while the
     * billing, impression and attribution dispatchers do not check it.
     */
    @Volatile
    var sdkState: SdkState = SdkState.NOT_INITIALISED
    /**
     * Tested with isInitialized in sendFirebaseEvent, but processEarlyFirebaseEvents invokes it
     * unchecked, so that method may only run once the callback is set.
     */
    private lateinit var firebaseEventCallback: ((String, Bundle?) -> Unit)
    // Events sent before a Firebase callback is registered
    private val earlyFirebaseEventsList: MutableList<Pair<String, Bundle?>> = mutableListOf()

    /**
     * Set by initialise before the process check, so it also holds a value in secondary processes.
     */
    lateinit var appContext: Context

    /**
     * Called right after the callback is registered, so any relevant events go straight to it,
     * after the buffered ones are flushed.
     */
    private fun dispatchRetentionEventsIfNeeded() {
        val relevantEvents = StatsUtils.getRelevantRetentionEvents(appContext)
        relevantEvents.forEach {
            sendFirebaseEvent(it.key)
        }
    }

    fun onAdViewed() {
        // The counter update's result is filtered, and each remaining key is sent with the default
        // empty bundle.
        val relevantEvents = getRelevantAdViewedEvents(StatsUtils.onAdViewed(appContext))
        relevantEvents.forEach {
            sendFirebaseEvent(it.key)
        }
    }

    fun onAdClicked() {
        val relevantEvents = getRelevantAdClickedEvents(StatsUtils.onAdClicked(appContext))
        relevantEvents.forEach {
            sendFirebaseEvent(it.key)
        }
    }

    /**
     * A null eventName passes the counter step and then fails in sendFirebaseEvent, after the
     * relevant events have already been sent.
     */
    fun onCustomRevenueOccurred(eventName: String?, eventValue: Double? = 0.0, eventCurrency: String? = "") {
        val relevantEvents = getRelevantCustomRevenueOccurredEvents(StatsUtils.onCustomRevenueOccurred(appContext))
        relevantEvents.forEach {
            sendFirebaseEvent(it.key)
        }
        // Example: 4.99 and "EUR" give a bundle with value/currency plus the av_ copies; 0.0, null
        // or "" give a null bundle, which sendFirebaseEvent turns into an empty one.
        val bundle = if (eventValue == null || eventValue == 0.0 || eventCurrency.isNullOrEmpty()) {
            null
        } else {
            Bundle().apply {
                putDouble("value", eventValue)
                putString("currency", eventCurrency)
                putDouble("av_revenue", eventValue)
                putString("av_currency", eventCurrency)
            }
        }
        sendFirebaseEvent(eventName, bundle)
    }

    private fun processEarlyFirebaseEvents() {
        if (earlyFirebaseEventsList.isEmpty()) return
        earlyFirebaseEventsList.forEach { event ->
            val bundle = event.second ?: Bundle()
            firebaseEventCallback.invoke(event.first, bundle)
            if (bundle.isEmpty) {
                logd { "firebase event (early): ${event.first}" }
            } else {
                logd { "firebase event (early): ${event.first} with bundle: $bundle" }
            }
        }
        // Cleared after the loop so no later send replays these events.
        earlyFirebaseEventsList.clear()
    }

    /**
     * Error-level deprecation makes any call fail to compile; the body also needs appContext to be
     * set.
     */
    @Deprecated(
        message = "Use initialise(context, acId = ..., apId = ...) instead.",
        level = DeprecationLevel.ERROR,
        replaceWith = ReplaceWith("initialise(appContext, acId = acid, apId = apid)")
    )
    fun setApId(apid: String?) {
        StatsUtils.prefs(appContext).setApid(apid)
    }

    @Deprecated(
        message = "Use initialise(context, acId = ..., apId = ...) instead.",
        level = DeprecationLevel.ERROR,
        replaceWith = ReplaceWith("initialise(context, acId = acid, apId = apid)")
    )
    fun setAcId(context: Context, acid: String?) {
        StatsUtils.prefs(context).setAcid(acid)
    }

    fun listenToFirebaseEvents(firebaseEventCallback: ((String, Bundle?) -> Unit)?) {
        requireNotNull(firebaseEventCallback) { "Firebase Event Callback is null" }
        // A second call replaces the callback rather than adding one.
        this.firebaseEventCallback = firebaseEventCallback
        dispatchRetentionEventsIfNeeded()
    }

    @Synchronized
    fun initialise(
        context: Context?,
        acId: String? = null,
        apId: String? = null
    ) {
        // Synchronized, so concurrent calls run one at a time and the state check cannot pass
        // twice at once.
        requireNotNull(context) { "Context is null" }
        appContext = context
        val processName = StatsUtils.getProcessName()
        val packageName = StatsUtils.getApplicationId(context)
        // Example: process "com.app:remote" against package "com.app" returns here, leaving
        // sdkState untouched.
        if (processName != packageName) {
            logd { "Not main process, returning" }
            return
        }
        // Later calls are ignored once the state has left NOT_INITIALISED.
        if (sdkState != SdkState.NOT_INITIALISED) return

        InitialiseHandlerThread(context, InitialiseCoroutine(context, acId, apId))
    }

    fun dispatchEvent(context: Context?, eventName: InternalEventKey?, optionalParams: Map<String, Any>? = null, shouldDispatchImmediately: Boolean? = true) {
        requireNotNull(context) { "Context is null" }
        requireNotNull(eventName) { "EventName is null" }

        // Null checks run first, so a null argument gives IllegalArgumentException even before
        // initialisation.
        if (sdkState == SdkState.NOT_INITIALISED)
            throw InitException("Please call initialise() before calling dispatchEvent()")
        val event = StatsUtils.makeEvent(eventName, optionalParams)
        // The launched work is not tied to the caller, and exceptions thrown inside it never reach
        // dispatchEvent.
        CoroutineScope(Dispatchers.IO).launch {
            EventDispatchCoroutine(context, event, shouldDispatchImmediately)
        }
    }

    fun dispatchCustomRevenueEvent(eventName: String?) {
        if (sdkState == SdkState.NOT_INITIALISED)
            throw InitException("Please call initialise() before calling dispatchEvent()")
        requireNotNull(eventName) { "EventName is null" }
        // Validation runs on the name as given; only the event uses the uppercased form, while the
        // tracker receives the original string.
        require(with(StatsUtils) { eventName.isValidForm() }) { "Event name should contain only uppercase letters (A-Z), digits (0-9), and underscores (_)" }
        require(with(StatsUtils) { eventName.isWithin255CharLength() }) { "Event name should not be longer then 256 chars" }
        val event = StatsUtils.makeCustomRevenueEvent(eventName.uppercase(Locale.ROOT))
        CoroutineScope(Dispatchers.IO).launch {
            // This overload always passes a zero value and an empty currency.
            CustomRevenueTracker(event, eventName, 0.0, "")
        }
    }

    fun dispatchCustomRevenueEvent(eventName: String?, eventValue: Double?, eventCurrency: String?) {
        if (sdkState == SdkState.NOT_INITIALISED)
            throw InitException("Please call initialise() before calling dispatchEvent()")
        // Checks run in order (state, name, currency, value), and the first failing require throws
        // IllegalArgumentException with its message.
        require(!eventName.isNullOrBlank()) { "Event name should not be null or blank" }
        require(with(StatsUtils) { eventName.isValidForm() }) { "Event name should contain only uppercase letters (A-Z), digits (0-9), and underscores (_)" }
        require(with(StatsUtils) { eventName.isWithin255CharLength() }) { "Event name should not be longer then 256 chars" }
        requireNotNull(eventCurrency) { "Event currency should is null or blank" }
        require(!eventCurrency.isBlank()) { "Event currency should is null or blank" }
        // Example: "usd" must pass both currency checks as typed; the event then gets "USD", but
        // the tracker still gets "usd".
        require(with(StatsUtils) { eventCurrency.isThreeLetters() }) { "Event currency should be 3 letters!" }
        require(with(StatsUtils) { eventCurrency.isValidCurrency() }) { "Unknown currency, please use a valid currency!" }
        requireNotNull(eventValue) { "Event value is null or not a number" }
        require(!eventValue.isNaN()) { "Event value is null or not a number" }
        val event = StatsUtils
            .makeCustomRevenueEvent(
                eventName.uppercase(Locale.ROOT),
                eventValue,
                eventCurrency.uppercase(Locale.ROOT)
            )
        CoroutineScope(Dispatchers.IO).launch {
            CustomRevenueTracker(event,eventName, eventValue, eventCurrency)
        }
    }

    fun dispatchAdViewedEvent(adUnitId: String?) {
        if (sdkState == SdkState.NOT_INITIALISED)
            throw InitException("Please call initialise() before calling dispatchAdViewedEvent()")
        // An empty or null ad unit is logged and the call returns instead of throwing; the throw
        // and catch only route the message into loge.
        try {
            if (adUnitId.isNullOrEmpty()) throw AdUnitException("Ad unit string cannot be null or empty")
        } catch (ex: AdUnitException) {
            loge(ex) { ex.message ?: "dispatchAdViewedEvent: AdUnitException" }
            return
        }

        // The value is not null or empty by now, since that case returned above.
        val event = StatsUtils.makeEvent(InternalEventKey.AD_VIEWED, mapOf("adunit" to adUnitId))
        CoroutineScope(Dispatchers.IO).launch {
            adViewedCoroutine(event)
        }
    }

    fun dispatchAdClickedEvent(adUnitId: String?) {
        if (sdkState == SdkState.NOT_INITIALISED)
            throw InitException("Please call initialise() before calling dispatchAdClickedEvent()")
        try {
            if (adUnitId.isNullOrEmpty()) throw AdUnitException("Ad unit string cannot be null or empty")
        } catch (ex: AdUnitException) {
            loge(ex) { ex.message ?: "dispatchAdClickedEvent: AdUnitException" }
            return
        }
        val event = StatsUtils.makeEvent(InternalEventKey.AD_CLICKED, mapOf("adunit" to adUnitId))
        CoroutineScope(Dispatchers.IO).launch {
            AdClickTracker(event)
        }
    }

    fun reportPurchase(originalJson: String?) {
        if (sdkState == SdkState.NOT_INITIALISED)
            throw InitException("Please call initialise() before calling dispatchAdClickedEvent()")
        require(!originalJson.isNullOrBlank()) { "The originalJson should not be null or blank" }
        // A malformed string throws JSONException here on the caller's thread, before any
        // coroutine starts.
        val jsonObject = JSONObject(originalJson)
        // The body pairs the parsed purchase with an empty details array.
        val body = JsonBuilder {
            put("purchase", jsonObject)
            put("details", JSONArray())
        }

        CoroutineScope(Dispatchers.IO).launch {
            PurchaseReportCoroutine(body)
        }
    }

    fun dispatchBillingEvent(billingProvider: BillingProvider?) {
        // No sdkState check, so this can launch before initialise.
        requireNotNull(billingProvider) { "Billing Provider is null" }
        CoroutineScope(Dispatchers.IO).launch{
            billingEventCoroutine(billingProvider)
        }
    }

    fun dispatchAdImpressionEvent(adImpressionProvider: AdImpressionProvider?) {
        requireNotNull(adImpressionProvider) { "Ad Impression Provider is null" }
        CoroutineScope(Dispatchers.IO).launch {
            AdImpressionTracker(adImpressionProvider)
        }
    }
    
    /**
     * A null adPlatform becomes an empty string. A call with only value and currency resolves to
     * the two-parameter overload below, because Kotlin prefers the candidate that needs no default
     * arguments.
     */
    fun dispatchAdImpressionEvent(value: Double?, currency: String?, adPlatform: String? = "") {
        requireNotNull(value) { "Value argument is null" }
        requireNotNull(currency) { "Currency argument is null" }
        val customProvider = CustomImpressionProvider(value, currency, adPlatform = adPlatform ?: "")
        dispatchAdImpressionEvent(customProvider)
    }

    fun dispatchAdImpressionEvent(value: Double?, currency: String?) {
        requireNotNull(value) { "Value argument is null" }
        requireNotNull(currency) { "Currency argument is null" }
        val customProvider = CustomImpressionProvider(value, currency)
        dispatchAdImpressionEvent(customProvider)
    }

    fun isDebug(): Boolean {
        return StatsLogger.isDebugEnabled()
    }

    /**
     * Enables or disables debug file writing for Pelririx Stats events.
     *
     * This method is applicable only for Android Oreo (API 26) and higher versions.
     * If the Android version is lower than Oreo, this method will have no effect.
     *
     * @param context The context of the application.
     * @param enabled A Boolean value indicating whether to enable or disable debug file writing.
     *                If null, it defaults to true.
     */
    fun enableDebugFileWriting(context: Context?, enabled: Boolean?) {
        if (context == null) {
            return
        }
        // Below API 26 this is a silent no-op; a null flag counts as true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StatsUtils.enableFileWriting(context, enabled ?: true)
        }
    }

    @Synchronized
    fun sendFirebaseEvent(eventName: String?, bundle: Bundle? = Bundle()) {
        val firebaseBundle = bundle ?: Bundle()
        // The null check comes after the bundle fallback, so a null name throws and nothing is
        // buffered.
        requireNotNull(eventName) { "Event Name is null" }
        if (::firebaseEventCallback.isInitialized) {
            processEarlyFirebaseEvents()
            firebaseEventCallback.invoke(eventName, firebaseBundle)
            if (firebaseBundle.isEmpty) {
                logd { "firebase event: $eventName" }
            } else {
                logd { "firebase event: $eventName with bundle: $firebaseBundle" }
            }
        } else {
            earlyFirebaseEventsList.add(Pair(eventName, firebaseBundle))
        }
    }

    fun dispatchAttributionData(
        context: Context?,
        type: AttributionDataType?,
        dataMap: Map<String?, Any?>?
    ) {
        requireNotNull(context) { "Context is null" }
        requireNotNull(type) { "Attribution type is null" }
        requireNotNull(dataMap) { "Attribution data map is null" }
        // Used as an expression, so adding a value to AttributionDataType fails to compile until a
        // branch is added here.
        val contextType =
            when (type) {
                AttributionDataType.DEFERRED_DEEP_LINK -> "appsflyer_deferred_deep_linking"
                AttributionDataType.APP_OPEN -> "appsflyer_app_open"
            }
        val eventMap = hashMapOf(
            "av_stats_attribution_provider" to contextType,
            "av_stats_attribution_data" to StatsUtils.removeNullKeyEntriesFromMap(dataMap)
        )
        val event =
            StatsUtils.makeEvent(InternalEventKey.AV_STATS_CONVERSION, eventMap)
        CoroutineScope(Dispatchers.IO).launch {
            EventTrackingCoroutine(context, event).run()
        }
    }

    enum class AttributionDataType {
        DEFERRED_DEEP_LINK,
        APP_OPEN
    }
}
