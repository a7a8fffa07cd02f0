/*
 * Turns a Google-style impression, given in micros with an integer precision code, into the shared
 * shape.
 */
package com.pelririx.android.stats.ads

import providers.GoogleAdProviders

@Suppress("MemberVisibilityCanBePrivate")
data class GoogleAdImpressionProvider(
    private val valueMicros: Long,
    override val currency: String,
    override val adFormat: AdFormat = AdFormat.Unknown,
    override var adUnitId: String = "",
    private val precisionType: Int = 0,
    override val adSource: String = "",
) : AdImpressionProvider() {

    /**
     * Converts micros to currency units, so 1500000 gives 1.5; zero or negative micros make
     * isValid false.
     */
    override val value: Double = valueMicros.toDouble() / 1000000

    override val adPlatform: String = GoogleAdProviders.google.name
    /**
     * Codes 1 to 3 map to names; 0 and any other code become "UNKNOWN", which isValid rejects.
     */
    override val precision: String = when (precisionType) {
        0 -> "UNKNOWN"
        1 -> "ESTIMATED"
        2 -> "PUBLISHER_PROVIDED"
        3 -> "PRECISE"
        else -> "UNKNOWN"
    }

    override fun isValid(): Boolean {
        return value > 0 && currency.isNotBlank() && precision != "UNKNOWN"
    }
}
