/*
 * Gets the install referrer from the saved preference, or else by connecting to the Play install
 * referrer service on an IO coroutine. The result reaches onComplete through
 * ReferrerStateListener, which also calls back into this fetcher to retry once after a disconnect.
 */
package app.referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.pelririx.android.stats.StatsUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InstallReferrerFetcher {
    companion object {
        // Shared across instances: allows a single reconnect after the referrer service disconnects
        @JvmField
        var attemptCount = 0
    }

    fun fetchInstallReferrer(context: Context, onComplete: (String?) -> Unit) {

        val referrerSaved = StatsUtils.prefs(context).prefs.getString("install_referer", null)
        // A blank saved value counts as missing, so the service is queried again.
        if (!referrerSaved.isNullOrBlank()) {
            onComplete.invoke(referrerSaved)
            return
        }
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        CoroutineScope(Dispatchers.IO).launch {
            referrerClient.startConnection(
                ReferrerStateListener(
                    referrerClient,
                    context,
                    onComplete,
                    this@InstallReferrerFetcher
                )
            )
        }
    }
}
