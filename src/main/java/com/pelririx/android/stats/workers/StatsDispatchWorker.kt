/*
 * WorkManager job that sends a stats request. Any exception is logged and the work still returns
 * success, so WorkManager does not retry it after a failed request.
 */
package com.pelririx.android.stats.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge

class StatsDispatchWorker(private val context: Context, workerParams: WorkerParameters): CoroutineWorker(context, workerParams) {
	
	companion object {
		private inline fun statsRequestLog() = "Doing Stats request"
		
		private inline fun statsExceptionMessage(e: Exception) = e.message ?: "StatsDispatchWorker doWork: exception"
	}
	
	override suspend fun doWork(): Result {
		logd{ statsRequestLog() }
		
		// Catching Exception keeps a network or storage failure from failing the work.
		try {
			StatsUtils.sendStatsRequest(context)
		} catch (e: Exception) {
			loge(e) { statsExceptionMessage(e) }
		}
		
		return Result.success()
	}
}
