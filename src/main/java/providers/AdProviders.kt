/*
 * Exposes ad provider instances through four holder objects: AdPlatforms and AdProviders both read
 * AppLovinProvider.INSTANCE, while the Google and custom holders read the AdMob and unknown
 * providers.
 */
package providers

import ad.provider.AdMobProvider
import ad.provider.AppLovinProvider
import ad.provider.UnknownProvider
import com.pelririx.android.stats.ads.AdProvider

/**
 * The ad platforms and sources the impression providers name.
 */
object AdPlatforms {
    val applovin: AdProvider = AppLovinProvider.INSTANCE
}

object AdProviders {
    val applovin: AdProvider = AppLovinProvider.INSTANCE
}

object GoogleAdProviders {
    val google: AdProvider = AdMobProvider.INSTANCE
}

object CustomAdProviders {
    val custom: AdProvider = UnknownProvider.INSTANCE
}
