/*
 * Holds a fixed set of analytics event key strings as a sealed hierarchy, and maps running
 * counters to the keys due for them. The count-based helpers always return the base key and add a
 * milestone key only when the counter equals a milestone exactly. Callers must therefore pass each
 * counter value as it is reached, or the milestone key is skipped. Retention keys carry the day
 * they fire on. The retention helper picks those whose day is after the last reported day and no
 * later than the current day since install.
 */
package com.pelririx.android.stats.firebase

sealed class FirebaseKey(open val key: String) {

    object InAppPurchase : FirebaseKey("av_in_app_purchase")

    object InAppSubscription : FirebaseKey("av_in_app_subscription")

    object AdImpression : FirebaseKey("av_ad_impression")

    object AdImpression2 : FirebaseKey("av_ad_impression_2")

    object AdImpression3 : FirebaseKey("av_ad_impression_3")

    object AdImpression4 : FirebaseKey("av_ad_impression_4")

    object AdImpression5 : FirebaseKey("av_ad_impression_5")

    object AdViewed : FirebaseKey("av_stats_ad_viewed")

    object AdViewed21 : FirebaseKey("av_stats_ad_viewed_21")

    object AdViewed50 : FirebaseKey("av_stats_ad_viewed_50")

    object AdViewed200 : FirebaseKey("av_stats_ad_viewed_200")

    object AdClicked : FirebaseKey("av_stats_ad_clicked")

    object AdClicked5 : FirebaseKey("av_stats_ad_clicked_5")

    object AdClicked10 : FirebaseKey("av_stats_ad_clicked_10")

    object AdClicked25 : FirebaseKey("av_stats_ad_clicked_25")

    object AdClicked50 : FirebaseKey("av_stats_ad_clicked_50")

    object SubRenewed : FirebaseKey("av_stats_subscription_renewed")

    object SubRenewed5 : FirebaseKey("av_stats_subscription_renewed_5")

    object SubRenewed10 : FirebaseKey("av_stats_subscription_renewed_10")

    object SubRenewed20 : FirebaseKey("av_stats_subscription_renewed_20")

    object SubCancelled : FirebaseKey("av_stats_subscription_cancelled")

    object CustomRevenueOccurred : FirebaseKey("av_stats_custom_revenue_occurred")

    object CustomRevenueOccurred5 : FirebaseKey("av_stats_custom_revenue_occurred_5")

    object CustomRevenueOccurred10 : FirebaseKey("av_stats_custom_revenue_occurred_10")

    object CustomRevenueOccurred20 : FirebaseKey("av_stats_custom_revenue_occurred_20")

    object CustomRevenueOccurred50 : FirebaseKey("av_stats_custom_revenue_occurred_50")

    object IapCancelled : FirebaseKey("av_stats_iap_purchase_cancelled")

    data class AvStatsRetention7(override val key: String = "av_stats_retention_7") : AvStatsRetention(key, 7)

    data class AvStatsRetention14(override val key: String = "av_stats_retention_14") : AvStatsRetention(key, 14)

    data class AvStatsRetention30(override val key: String = "av_stats_retention_30") : AvStatsRetention(key, 30)

    /**
     * Retention keys pair an event name with the install day it belongs to, and triggeredOnDay
     * drives the filtering below.
     */
    sealed class AvStatsRetention(override val key: String, val triggeredOnDay: Int) : FirebaseKey(key)

    /**
     * Builds fresh instances on every call and reads no receiver state, so any FirebaseKey works
     * as the receiver.
     */
    fun getAllAvStatsRetentionEvents(): List<AvStatsRetention> {
        val av7 = AvStatsRetention7()
        val av14 = AvStatsRetention14()
        val av30 = AvStatsRetention30()

        return listOf(av7, av14, av30)
    }
}

internal fun getRelevantAdViewedEvents(adViewCount: Long): ArrayList<FirebaseKey> {
    val events = ArrayList<FirebaseKey>()
    events += FirebaseKey.AdViewed

    // Only exact matches count: 21 yields AdViewed plus AdViewed21, while 22 yields just AdViewed.
    when (adViewCount) {
        21L -> events += FirebaseKey.AdViewed21
        50L -> events += FirebaseKey.AdViewed50
        200L -> events += FirebaseKey.AdViewed200
    }

    return events
}

internal fun getRelevantAdClickedEvents(adClickCount: Long): ArrayList<FirebaseKey> {
    val events = ArrayList<FirebaseKey>()
    events += FirebaseKey.AdClicked

    // As with ad views, counts of 5, 10, 25 or 50 add one milestone key next to AdClicked.
    when (adClickCount) {
        5L -> events += FirebaseKey.AdClicked5
        10L -> events += FirebaseKey.AdClicked10
        25L -> events += FirebaseKey.AdClicked25
        50L -> events += FirebaseKey.AdClicked50
    }

    return events
}

/**
 * Unlike the other helpers there is no base key here, and counts other than 5, 10 or 20 give null.
 */
internal fun getRelevantSubRenewedEvent(renewCount: Int): FirebaseKey? {
    return when (renewCount) {
        5 -> FirebaseKey.SubRenewed5
        10 -> FirebaseKey.SubRenewed10
        20 -> FirebaseKey.SubRenewed20
        else -> null
    }
}

internal fun getRelevantCustomRevenueOccurredEvents(occurrences: Long): ArrayList<FirebaseKey> {
    val events = ArrayList<FirebaseKey>()
    events += FirebaseKey.CustomRevenueOccurred

    // Milestones 5, 10, 20 and 50 are matched exactly.
    when (occurrences) {
        5L -> events += FirebaseKey.CustomRevenueOccurred5
        10L -> events += FirebaseKey.CustomRevenueOccurred10
        20L -> events += FirebaseKey.CustomRevenueOccurred20
        50L -> events += FirebaseKey.CustomRevenueOccurred50
    }

    return events
}

internal fun getRelevantAvStatsRetentionEvents(daysSinceInstall: Long, lastReportedOnDay: Int): List<FirebaseKey.AvStatsRetention> =
    FirebaseKey.AdClicked.getAllAvStatsRetentionEvents()
        .filter {
            val triggeredOnDay = it.triggeredOnDay
            // The range starts one past the last reported day, so that day is skipped. For
            // example, last 7 and daysSinceInstall 20 give 8..20, so only the 14-day key passes.
            // If daysSinceInstall is not above lastReportedOnDay, the range is empty and nothing
            // is returned.
            val allowedRangeToSendFirebaseEvent = (lastReportedOnDay + 1)..daysSinceInstall

            triggeredOnDay in allowedRangeToSendFirebaseEvent
        }
