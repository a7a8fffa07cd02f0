/*
 * Schedules a recurring job that runs StatsDispatchWorker, taking its period in hours from the
 * stats_request_interval preference and logging it first. Each call replaces the settings of the
 * single named job.
 */
package app.dispatch

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.workers.StatsDispatchWorker
import java.util.concurrent.TimeUnit

object StatsDispatchScheduler {

    fun describeInterval(interval: Long) = "Interval that Stats set to $interval hours"

    fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context)
        // Without the key, the period defaults to 8 hours; a stored 12, for example, becomes 12L
        // hours.
        val interval = StatsUtils.prefs(context).prefs.getInt("stats_request_interval", 8).toLong()
        logd { describeInterval(interval) }
        // Debug logging switches to a fixed 15-minute period instead of the configured hours
        val request = if (StatsLogger.isDebugEnabled()) {
            // Fifteen minutes, used as both period and initial delay, is the smallest period
            // WorkManager permits for periodic work.
            PeriodicWorkRequest.Builder(
                StatsDispatchWorker::class.java,
                15, TimeUnit.MINUTES
            ).addTag("quick_stats_dispatch_worker")
                .setInitialDelay(15, TimeUnit.MINUTES)
                .build()
        } else {
            PeriodicWorkRequest.Builder(
                StatsDispatchWorker::class.java,
                interval, TimeUnit.HOURS
            ).addTag("quick_stats_dispatch_worker")
                .setInitialDelay(interval, TimeUnit.HOURS)
                .build()
        }
        // The unique name and the tag share one string; UPDATE keeps a single job under that name
        // and changes it in place.
        workManager.enqueueUniquePeriodicWork(
            "quick_stats_dispatch_worker",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }
}
