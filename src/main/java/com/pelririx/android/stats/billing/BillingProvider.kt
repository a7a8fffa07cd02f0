/*
 * Sealed base in which each billing record subclass supplies its order fields, amount, kind and
 * its own validity check.
 */
package com.pelririx.android.stats.billing

sealed class BillingProvider {
    abstract val productId: String
    abstract val orderId: String
    abstract val value: Double
    abstract val currency: String
    abstract val action: BillingAction
    abstract val country: String

    abstract fun isValid(): Boolean
}
