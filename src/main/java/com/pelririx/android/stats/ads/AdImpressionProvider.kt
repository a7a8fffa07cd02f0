/*
 * Common shape for one ad impression's revenue data, where each subclass supplies its own fields
 * and validity rule.
 */
package com.pelririx.android.stats.ads

sealed class AdImpressionProvider {
    abstract val value: Double
    abstract val currency: String
    abstract val adPlatform: String?
    abstract val adSource: String
    abstract val adFormat: AdFormat
    abstract val adUnitId: String
    abstract val precision: String?
    abstract fun isValid(): Boolean
}
