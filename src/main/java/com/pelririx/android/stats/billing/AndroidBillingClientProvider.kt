/*
 * Holds one billing record as a BillingProvider and converts the micro amount to currency units
 * once, at construction; for example, 2_990_000 becomes 2.99.
 */
package com.pelririx.android.stats.billing

import java.util.Currency

internal data class AndroidBillingClientProvider(
    override val productId: String,
    override val orderId: String,
    private val valueMicros: Long,
    override val currency: String,
    override val country: String = "",
    override val action: BillingAction,
) : BillingProvider() {

    //micros -> currency units
    override val value: Double = valueMicros.toDouble() / 1_000_000

    override fun isValid(): Boolean {
        if (value < 0) return false

        // Currency.getInstance throws IllegalArgumentException for an unrecognised code, so
        // catching it marks the record invalid.
        try {
            Currency.getInstance(currency)
        } catch (illegal: IllegalArgumentException) {
            return false
        }
        return true
    }
}
