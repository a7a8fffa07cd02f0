/*
 * Immutable record of a subscription's id, order id and renewal count.
 */
package com.pelririx.android.stats.events

data class SubEvent(val id: Int = 0, val orderId: String = "", val renewCount: Int = 0)
