/*
 * Reports a billing event. It first sends stats if the SDK is initialised. For a valid provider,
 * it then maps the purchase action to an analytics key and sends a Firebase event with the order
 * details.
 */
package app.stats.coroutines

import android.os.Bundle
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.firebase.FirebaseKey

suspend fun billingEventCoroutine(provider: BillingProvider) {
	if (PelririxStats.sdkState == SdkState.INITIALISED) {
		StatsUtils.sendStatsRequest(PelririxStats.appContext)
	}
	
	// An invalid provider gives a null key, so no Firebase event is sent. Subscriptions and
	// purchases each map to their own key.
	val key = if (!provider.isValid()) {
		null
	} else {
		when (provider.action) {
			is BillingAction.Subscription -> FirebaseKey.InAppSubscription
			is BillingAction.Purchase -> FirebaseKey.InAppPurchase
		}
	}?.key
	
	if (key != null) {
		val bundle = Bundle()
		bundle.putString("product_id", provider.productId)
		bundle.putString("order_id", provider.orderId)
		bundle.putDouble("value", provider.value)
		bundle.putString("currency", provider.currency)
		// The amount and currency are written twice, under plain names and under av_-prefixed
		// names.
		bundle.putDouble("av_revenue", provider.value)
		bundle.putString("av_currency", provider.currency)
		bundle.putString("pelririx_source", "billing_stats_sdk")
		bundle.putString("pelririx_version", "1.3.4.256-SNAPSHOT")
		PelririxStats.sendFirebaseEvent(key, bundle)
	}
}
