/*
 * Schedules a recurring job that runs ConfigDispatchWorker. It reads the job's period in hours
 * from preferences and logs it first. Repeated calls update the one named job rather than adding
 * more jobs.
 */
package app.dispatch

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.workers.ConfigDispatchWorker
import java.util.concurrent.TimeUnit

object ConfigDispatchScheduler {

    fun describeInterval(interval: Long) = "Interval that DAU (config-worker) is running is $interval hours"

    fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context)
        // A missing key yields 8, so the default period is 8 hours; the stored Int is widened to
        // Long for the builder.
        val interval = StatsUtils.prefs(context).prefs.getInt("config_request_interval", 8).toLong()
        logd { describeInterval(interval) }
        // Debug logging switches to a fixed 15-minute period instead of the configured hours
        val request = if (StatsLogger.isDebugEnabled()) {
            PeriodicWorkRequest.Builder(
                ConfigDispatchWorker::class.java,
                15, TimeUnit.MINUTES
            ).addTag("quick_config_dispatch_worker")
                .setInitialDelay(15, TimeUnit.MINUTES)
                .build()
        } else {
            // The initial delay matches the period, so the first run comes one full interval after
            // scheduling, not at once.
            PeriodicWorkRequest.Builder(
                ConfigDispatchWorker::class.java,
                interval, TimeUnit.HOURS
            ).addTag("quick_config_dispatch_worker")
                .setInitialDelay(interval, TimeUnit.HOURS)
                .build()
        }

        // UPDATE makes a call with an existing name modify that job instead of enqueuing a second
        // one.
        workManager.enqueueUniquePeriodicWork(
            "quick_config_dispatch_worker",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }
}
