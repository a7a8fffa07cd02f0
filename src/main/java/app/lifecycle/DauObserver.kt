/*
 * Each time the observed lifecycle starts, StatsUtils is asked to add a DAU if it is missing,
 * using the application context. A failure is logged and sent as a Firebase event instead of being
 * thrown.
 */
package app.lifecycle

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import java.lang.ref.WeakReference

class DauObserver (context: Context) : DefaultLifecycleObserver {
    /**
     * Holding only the application context, and weakly, keeps this observer from keeping an
     * activity alive.
     */
    private val contextRef = WeakReference(context.applicationContext)

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        contextRef.get()?.run {
            try {
                StatsUtils.addDausIfMissing(this)
            } catch (e: Exception) {
                e.loge { e.message ?: "DauObserver onStart: exception" }
                PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_DAU_CAUGHT)
            }
        } ?: logd { "onStart: no context. Can't send DAU" }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }
}
