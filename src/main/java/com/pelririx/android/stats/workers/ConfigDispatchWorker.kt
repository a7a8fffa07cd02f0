/*
 * WorkManager job that requests the config, then fills in a missing install referrer or
 * advertising ID. A failed config request is logged and swallowed, so the later steps still run
 * and the work returns success. Each fetch starts only when its stored preference is null or
 * blank. Its callback logs the fetched value and sends a matching Firebase event.
 */
package com.pelririx.android.stats.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.referrer.InstallReferrerFetcher
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge

class ConfigDispatchWorker(private val context: Context, workerParams: WorkerParameters): CoroutineWorker(context, workerParams) {
	
	companion object {
		private inline fun configRequestLog() = "Doing Config request"
		
		private inline fun configExceptionMessage(e: Exception) = e.message ?: "ConfigDispatchWorker doWork: exception"
		
		private inline fun referralLog(referral: String?) = "doWork: fetching referral from scheduled config. Referral=$referral"
		
		/**
		 * This callback only logs the referral and sends an event; it does not store the value
		 * itself.
		 */
		private inline fun handleReferral(referral: String?) {
			logd{ referralLog(referral) }
			PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_REFERRAL_FROM_SCHEDULED_CONFIG)
		}
		
		private inline fun advertisingIdLog(advertisingId: String?) = "doWork: fetching advertisement id from scheduled config. Advid=$advertisingId"
		
		private inline fun handleAdvertisingId(advertisingId: String) {
			logd{ advertisingIdLog(advertisingId) }
			PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_AVDID_FROM_SCHEDULED_CONFIG)
		}
	}
	
	override suspend fun doWork(): Result {
		logd{ configRequestLog() }
		
		try {
			StatsUtils.sendConfigRequest(context)
		} catch (e: Exception) {
			loge(e) { configExceptionMessage(e) }
		}
		
		val storedReferral = StatsUtils.prefs(context).prefs.getString("install_referer", null)
		
		// A blank string counts as missing, so an empty stored referrer also triggers a fresh
		// fetch.
		if (storedReferral.isNullOrBlank()) {
			InstallReferrerFetcher().fetchInstallReferrer(context, ::handleReferral)
		}
		
		val storedAdvertisingId = StatsUtils.prefs(context).prefs.getString("advertising_id", null)
		
		if (storedAdvertisingId.isNullOrBlank()) {
			// As with the referrer, the callback passed here only logs and sends an event.
			StatsUtils.getAdvertiserId(context, ::handleAdvertisingId)
		}
		
		return Result.success()
	}
}
