package app.stats.threads

import android.content.Context
import app.dispatch.ConfigDispatchScheduler
import app.dispatch.StatsDispatchScheduler
import com.pelririx.android.stats.StatsUtils
import org.json.JSONObject
import threads.DispatchState

/**
 * Applies a config answer. Loading lasts from the config request until its answer is handled.
 */
object ConfigLoader {
    private val CONFIG_KEYS = listOf("cgid", "log_batch", "config_request_interval", "stats_request_interval")

    var isLoading: Boolean
        get() = DispatchState.configInProgress
        set(value) {
            DispatchState.configInProgress = value
        }

    fun finish() {
        isLoading = false
    }

    /**
     * Stores the values the config holds under the keys the SDK reads them by, then reschedules
     * both workers with the new intervals.
     */
    fun handleConfig(context: Context, config: JSONObject) {
        val prefs = StatsUtils.prefs(context)
        for (key in CONFIG_KEYS) {
            if (config.has(key)) {
                prefs.putValue(key, config.get(key))
            }
        }
        StatsDispatchScheduler.schedule(context)
        ConfigDispatchScheduler.schedule(context)
    }
}
