/*
 * Fixed ad-format labels as singleton subclasses, plus Custom, which carries any name string the
 * caller supplies.
 */
package com.pelririx.android.stats.ads

sealed class AdFormat(val name: String) {
    object Banner: AdFormat("banner")
    object Native: AdFormat("native")
    object Interstitial: AdFormat("interstitial")
    object Rewarded: AdFormat("rewarded")
    object AppOpenAds: AdFormat("app_open_ad")
    object InStream: AdFormat("in_stream")
    object Unknown: AdFormat("unknown")

    class Custom(name: String): AdFormat(name)
}
