/*
 * Stand-in for the Play Store's install referrer service, for the tests and the example host
 * (Robolectric has no Play Store app). It is the binder that InstallReferrerClient binds to, and
 * answers with the referrer its caller says the app was installed with; the click and install
 * times are when the stand-in is made.
 */
package stubs.playstore

import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService

class InstallReferrerService(private val installReferrer: String) : IGetInstallReferrerService.Stub() {
    private val madeAtSeconds = System.currentTimeMillis() / 1000

    override fun c(request: Bundle): Bundle = Bundle().apply {
        putString("install_referrer", installReferrer)
        putLong("referrer_click_timestamp_seconds", madeAtSeconds)
        putLong("install_begin_timestamp_seconds", madeAtSeconds)
    }
}
