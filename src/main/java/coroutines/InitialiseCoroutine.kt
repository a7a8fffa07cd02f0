package coroutines

import android.content.Context
import app.stats.coroutines.SdkState
import app.stats.dao.StatsPreferences
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

/**
 * Creates the preferences. Once they are loaded (on the main thread, which ProcessLifecycleOwner
 * needs), stores the ids that were given, marks the SDK INITIALISED and starts the requests.
 */
internal class InitialiseCoroutine(
    private val context: Context,
    private val acId: String?,
    private val apId: String?
) {
    suspend fun run() {
        StatsUtils.localPrefs = StatsPreferences(context, PrefsLoader { prefs ->
            acId?.let { prefs.setAcid(it) }
            apId?.let { prefs.setApid(it) }
            PelririxStats.sdkState = SdkState.INITIALISED
            StatsUtils.initRequests(context, acId, apId)
        })
    }
}

/**
 * The callback StatsPreferences runs once its store is loaded; a null onLoaded does nothing.
 */
internal class PrefsLoader(
    private val onLoaded: (suspend (StatsPreferences) -> Unit)?
) : suspend (StatsPreferences) -> Unit {
    override suspend fun invoke(prefs: StatsPreferences) {
        onLoaded?.invoke(prefs)
    }
}
