/*
 * Handles the install referrer client's connection callbacks and turns each outcome into an
 * onComplete call: the referrer string on success, null otherwise. A successful read is saved
 * through StatsUtils, so later fetches skip the service. Failures are logged and sent as Firebase
 * events. A first disconnect starts one retry through the fetcher, limited by the shared attempt
 * counter.
 */
package app.referrer

import android.content.Context
import android.os.DeadObjectException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge

class ReferrerStateListener (private val referrerClient: InstallReferrerClient, val context: Context, val onComplete: (String?) -> Unit,
    val fetcher: InstallReferrerFetcher): InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(replyCode: Int) {
        when (replyCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                // Reading the referrer can throw DeadObjectException if the remote service process
                // has died, and that case gives null instead of crashing.
                try {
                    val response: ReferrerDetails = referrerClient.installReferrer
                    val referrerUrl = response.installReferrer
                    StatsUtils.prefs(context).setReferrer(referrerUrl)
                    logd { "onInstallReferrerSetupFinished: $referrerUrl" }
                    onComplete.invoke(referrerUrl)
                } catch (e: DeadObjectException) {
                    e.loge { e.message ?: "onInstallReferrerSetupFinished: DeadObjectException" }
                    PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_REFERRAL_DEAD_OBJECT_CAUGHT)
                    onComplete.invoke(null)
                } finally {
                    referrerClient.endConnection()
                }
            }
            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
// API not available on the current Play Store app.
                logd { "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED" }
                PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_REFERRAL_FEATURE_NOT_SUPPORTED)
                onComplete.invoke(null)
            }
            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
// Connection couldn't be established.
                logd { "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE" }
                PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_REFERRAL_SERVICE_UNAVAILABLE)
                onComplete.invoke(null)
            }
            else -> {
                // Any other reply code closes the connection and reports no referrer.
                referrerClient.endConnection()
                onComplete.invoke(null)
            }
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        referrerClient.endConnection()
        // attemptCount is shared by all fetchers and is never reset here. Only the first
        // disconnect retries: the counter goes from 0 to 1 and the fetch runs again, and a later
        // disconnect reports null.
        if (InstallReferrerFetcher.attemptCount == 0) {
            InstallReferrerFetcher.attemptCount++
            fetcher.fetchInstallReferrer(context, onComplete)
        } else {
            PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_REFERRAL_DISCONNECTED)
            onComplete.invoke(null)
        }

    }
}
