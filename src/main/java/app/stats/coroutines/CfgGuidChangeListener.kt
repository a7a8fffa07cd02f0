/*
 * Resumes a suspended caller with the cfgGuid preference once that value changes to one starting
 * with "b1-". Other keys and values are ignored and leave the caller waiting.
 */
package app.stats.coroutines

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import com.pelririx.android.stats.StatsUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CfgGuidChangeListener(
    private val preferences: SharedPreferences,
    private val continuation: Continuation<String>) :
    OnSharedPreferenceChangeListener{
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key != null && key == "cfgGuid") {

            // A missing or null value becomes an empty string, which fails the prefix check.
            val guid = sharedPreferences.getString(key, "") ?: ""
            if(guid.startsWith("b1-")) {
                preferences.unregisterOnSharedPreferenceChangeListener(StatsUtils.cdoSharedPreferenceChangeListener)
                continuation.resume(guid)
            }
        }
    }
}
