package coroutines

import android.content.Context
import app.stats.threads.ResultCallback
import app.stats.threads.StatsResult
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import json.Json
import org.json.JSONArray
import threads.ConfigRequest
import threads.DispatchState
import java.io.IOException

/**
 * Sends one batch of stored events ("log_batch" of them) to the traffic host, and deletes them
 * once the answer is OK. Whatever happens, statsInProgress is cleared at the end, so the next
 * request is not skipped.
 */
suspend fun statsRequest(context: Context) {
    try {
        val events = StatsUtils.getEvents(context)
        if (events.isEmpty()) return
        val prefs = StatsUtils.prefs(context)
        val payload = Json {
            "clid" put prefs.clientId
            "cgid" put prefs.cgid
            "acid" put prefs.accountId
            "apid" put prefs.appId
            "events" put JSONArray(events.map { it.asJson() })
        }
        logd { "stats request: ${events.size} events" }
        var delivered = false
        val request = ConfigRequest()
        request.uri = "https://traffic.stats.example/stats"
        request.setBody(StatsUtils.encryptAndCompress(payload.toString())).send(object : ResultCallback {
            override fun onResult(result: StatsResult) {
                delivered = result.isOk()
                logd { "stats response: ${result.code} ${result.message}" }
            }

            override fun onError(e: IOException) {
                e.loge { e.message ?: "statsRequest: IOException" }
            }
        })
        if (delivered) {
            StatsUtils.deleteEvents(context, events)
        }
    } catch (e: Exception) {
        loge(e) { e.message ?: "statsRequest: exception" }
    } finally {
        DispatchState.statsInProgress = false
    }
}
