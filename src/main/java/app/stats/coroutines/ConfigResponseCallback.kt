/*
 * Handles the outcome of a config request. A successful result is Base64-decoded, AES-decrypted,
 * gunzipped and parsed as JSON, then handed to ConfigLoader.handleConfig. A failed or
 * undecryptable result is reported as a bad-response event. After any result, null included, the
 * loading flag is cleared and a one-time first-config event may be sent. An error is logged,
 * reported, and ends the load through ConfigLoader.finish.
 */
package app.stats.coroutines

import android.content.Context
import android.util.Base64
import android.util.Log
import app.stats.threads.ConfigLoader
import app.stats.threads.ResultCallback
import app.stats.threads.StatsResult
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import java.io.IOException
import org.json.JSONObject

internal class ConfigResponseCallback(private val context: Context): ResultCallback {
	
	companion object {
		/**
		 * These helpers build log text inside the lambdas passed to logd and loge, so the text is
		 * formatted only when those lambdas are invoked.
		 */
		private inline fun responseOkLog(result: StatsResult?) = "on config response: is response ok = ${result?.isOk()}"

		private inline fun decryptedConfigLog(decryptedConfig: String?) = "on config response: decompressed and decrypted config response = $decryptedConfig"
		
		private inline fun exceptionMessage(e: Exception) = e.message ?: "generateConfigRequest onFailure: exception"
	}
	
	override fun onResult(result: StatsResult?) {
		if (result != null) {
			logd{ responseOkLog(result) }
			
			if (result.isOk()) {
				// The payload is decoded in order: Base64, then AES decrypt,
				// then gunzip, then parsed as UTF-8 JSON.
				val encryptedConfig = Base64.decode(result.encodedConfig, Base64.DEFAULT)
				val decrypted = StatsUtils.decryptAES(encryptedConfig)
				
				// A null from decryptAES is treated the same as a non-ok response.
				if (decrypted != null) {
					val decompressed = StatsUtils.decompressWithGZip(decrypted)
					val decryptedConfig = decompressed.toString(Charsets.UTF_8)
					logd{ decryptedConfigLog(decryptedConfig) }
					ConfigLoader.handleConfig(context, JSONObject(decryptedConfig))
				} else {
					StatsUtils.sendConfigBadResponseFirebaseEvents(result)
				}
			} else {
				StatsUtils.sendConfigBadResponseFirebaseEvents(result)
			}
		}
		
		ConfigLoader.isLoading = false
		val preferences = StatsUtils.localPrefs
		
		// The flag is committed synchronously before the event is sent, so the first-config event
		// goes out only on the first result while the preference persists.
		if (!preferences.prefs.getBoolean(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED, false)) {
			with(StatsUtils.localPrefs.prefs.edit()) {
				putBoolean(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED, true)
				commit()
			}

			PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED) }
	}

	override fun onError(e: IOException?) {
		// A null exception skips logging and reporting but still finishes the load.
		if (e != null) {
			Log.e(PelririxStats.TAG, "Failed with ${e.message}")
			StatsUtils.sendConfigOnFaileFirebaseEvents(e)
			loge(e){ exceptionMessage(e) }
		}
		
		ConfigLoader.finish()
	}
}
