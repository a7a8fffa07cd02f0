/*
 * Maps an Applovin-style impression onto the shared shape, with a fixed platform and the currency
 * always USD.
 */
package com.pelririx.android.stats.ads

import providers.AdPlatforms
import providers.AdProviders

@Suppress("MemberVisibilityCanBePrivate")
data class ApplovinImpressionProvider(
    override val value: Double,
    override var adFormat: AdFormat = AdFormat.Unknown,
    override var adUnitId: String = "",
    override val precision: String = "",
    private var networkName: String = "",
) : AdImpressionProvider() {

    override val adPlatform: String? = AdPlatforms.applovin.name
    /**
     * A network name that contains the applovin provider name, ignoring case, collapses to that
     * exact name; any other name passes through unchanged.
     */
    override val adSource: String = if (networkName.contains(AdProviders.applovin.name, true)) {
        AdProviders.applovin.name
    } else {
        networkName
    }
    override val currency: String = "USD"

    override fun isValid(): Boolean {
        // Needs positive revenue and a precision that is neither blank nor the literal
        // "undefined", so the default empty precision fails.
        return value > 0 && currency.isNotBlank() && precision.isNotBlank() && precision != "undefined"
    }
}
