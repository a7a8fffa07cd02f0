/*
 * Holds one recorded event and turns it into a JSONObject with its name, ids, raw time,
 * UTC-formatted time and, when present, its optional params parsed as JSON.
 */
package com.pelririx.android.stats.events

import json.Json
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class Event(
    val id: Int = 0,
    val name: InternalEventKey,
    val eventId: String,
    val time: Long,
    val cgid: String,
    var optionalParams: String? = null
) {

    /**
     * Formats only the UTC time of day, so the date is dropped; for example, 3_723_004 ms gives
     * 01:02:03.004.
     */
    private fun getPrettyTime(time: Long): String {
        val date = Date(time)
        val format = SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }

    /**
     * Takes userId in place of cgid and leaves id at its default of 0.
     */
    constructor(
        name: InternalEventKey,
        eventId: String,
        time: Long,
        userId: String,
        optionalParams: String? = null
    ) : this(0, name, eventId, time, userId, optionalParams)

    fun asJson(): JSONObject {

        // Null, empty or whitespace-only optionalParams leave the key out. Any other string must
        // be JSON object text, because the JSONObject constructor throws JSONException for
        // anything else.
        return if (optionalParams.isNullOrBlank()) {
            Json {
                "name" put name.printableName
                "id" put eventId
                "sequence" put id
                "time" put time.toString()
                "time-pretty" put getPrettyTime(time)
                "cgid" put cgid
            }
        } else {
            Json {
                "name" put name.printableName
                "id" put eventId
                "sequence" put id
                "time" put time.toString()
                "time-pretty" put getPrettyTime(time)
                "cgid" put cgid
                "optional-params" put optionalParams?.let(::JSONObject)
            }
        }
    }
}
