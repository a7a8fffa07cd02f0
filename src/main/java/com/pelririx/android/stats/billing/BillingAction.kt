/*
 * Closed set of two billing kinds that a `when` can match exhaustively.
 */
package com.pelririx.android.stats.billing

sealed class BillingAction {
    data object Purchase : BillingAction()
    data object Subscription : BillingAction()
}
