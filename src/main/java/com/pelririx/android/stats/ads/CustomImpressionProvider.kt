/*
 * Holds an impression the app reports directly, with the source defaulting to the custom provider
 * name.
 */
package com.pelririx.android.stats.ads

import providers.CustomAdProviders

@Suppress("MemberVisibilityCanBePrivate")
data class CustomImpressionProvider(
    override val value: Double,
    override val currency: String,
    override val adFormat: AdFormat = AdFormat.Unknown,
    override val adUnitId: String = "",
    override val precision: String = "",
    override val adSource: String = CustomAdProviders.custom.name,
    override val adPlatform: String = "",
): AdImpressionProvider() {
    override fun isValid(): Boolean {
        // Only value and currency are checked, so a zero or negative value or a blank currency
        // fails.
        return value > 0 && currency.isNotBlank()
    }
}
