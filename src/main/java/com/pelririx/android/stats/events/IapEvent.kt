/*
 * Pairs a numeric id with an order id; both have defaults, so IapEvent() is a valid call.
 */
package com.pelririx.android.stats.events

data class IapEvent(
    val id: Int = 0,
    val orderId: String = ""
)
