@file:JvmName("FirebaseKeyKt")

package com.pelririx.android.stats.firebase

/**
 * AdViewed is always first; a milestone key is added only on an exact count of 21, 50 or 200, so a
 * skipped count never reports it.
 */
internal fun getRelevantAdViewedEvents(adViewCount: Long): ArrayList<FirebaseKey> {
    val events = ArrayList<FirebaseKey>()
    events += FirebaseKey.AdViewed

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

    when (adClickCount) {
        5L -> events += FirebaseKey.AdClicked5
        10L -> events += FirebaseKey.AdClicked10
        25L -> events += FirebaseKey.AdClicked25
        50L -> events += FirebaseKey.AdClicked50
    }

    return events
}

/**
 * Unlike the list builders, no base key here; any count besides 5, 10 or 20 gives null.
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
            // Every day after the last reported one counts, so skipped days still report: last 5
            // and day 31 give 7, 14 and 30; day at or below last gives none.
            val allowedRangeToSendFirebaseEvent = (lastReportedOnDay + 1)..daysSinceInstall

            triggeredOnDay in allowedRangeToSendFirebaseEvent
        }
