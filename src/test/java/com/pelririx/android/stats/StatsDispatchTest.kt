package com.pelririx.android.stats

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelririx.android.stats.events.InternalEventKey
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import threads.DispatchState
import java.io.File
import java.util.concurrent.TimeUnit

class StatsDispatchTest : SdkTestSupport() {

    /**
     * Stores one PRODUCTS event without dispatching it, then waits until the database holds it, so
     * later steps start from exactly one stored event.
     */
    private fun storeForLater() {
        PelririxStats.dispatchEvent(context, InternalEventKey.PRODUCTS, null, shouldDispatchImmediately = false)
        waitUntil { storedEvents().any { it.name == InternalEventKey.PRODUCTS } }
    }

    private fun sendStats() {
        StatsUtils.sendStatsRequest(context)
        // statsInProgress turns false once the request ends, whether it succeeded or failed, so
        // this returns in both cases.
        waitUntil { !DispatchState.statsInProgress }
    }

    @Test
    fun statsRequestSendsTheStoredBatchAndDeletesIt() {
        initialise()
        storeForLater()
        sendStats()
        // The stored PRODUCTS event reaches the server under this name, and once the server has
        // answered 200 the batch is gone from the store.
        assertEquals(1, received("product_details_response_listener_response_event").size)
        assertTrue(storedEvents().isEmpty())
    }

    @Test
    fun aFailedOrImpossibleStatsRequestKeepsTheEvents() {
        initialise()
        storeForLater()
        // While failWith is 500 the server records nothing, so the one stored event must survive
        // the failed send.
        server.failWith = 500
        sendStats()
        assertEquals(1, storedEvents().size)
        server.failWith = 0
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the request is never started: statsInProgress is already false
        // right after the call and the server is empty, so there is nothing to wait for.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        StatsUtils.sendStatsRequest(context)
        assertFalse(DispatchState.statsInProgress)
        assertTrue(server.receivedEvents.isEmpty())
        assertEquals(1, storedEvents().size)
    }

    @Test
    fun workersSendTheirRequestsAtTheConfiguredIntervals() {
        initialise()
        val workManager = WorkManager.getInstance(context)
        // Initialise enqueues both unique periodic works; the 6 h and 12 h intervals match the
        // server's default statsInterval and configInterval.
        val statsWork = workManager.getWorkInfosForUniqueWork("quick_stats_dispatch_worker").get().single()
        val configWork = workManager.getWorkInfosForUniqueWork("quick_config_dispatch_worker").get().single()
        assertEquals(TimeUnit.HOURS.toMillis(6), statsWork.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(TimeUnit.HOURS.toMillis(12), configWork.periodicityInfo!!.repeatIntervalMillis)
        storeForLater()
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Marking the initial delay as met runs the worker at once on the synchronous executor,
        // and the stats worker sends the stored event.
        driver.setInitialDelayMet(statsWork.id)
        waitForReceived("product_details_response_listener_response_event")
        driver.setInitialDelayMet(configWork.id)
        // Two config requests are expected: the first comes from initialise, the second from the
        // config worker.
        waitUntil { server.configRequests.size == 2 }
    }

    @Test
    fun dauObserverAddsOneDauADayAndBackfillsMissedDays() {
        initialise()
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        fun daus() = storedEvents().filter { it.name == InternalEventKey.DAU }
        fun restart() {
            lifecycle.currentState = Lifecycle.State.CREATED
            lifecycle.currentState = Lifecycle.State.STARTED
        }
        // Going from CREATED to STARTED gives DAU observers an onStart; the first one today adds
        // one DAU, and a second start on the same day adds none.
        restart()
        waitUntil { daus().size == 1 }
        restart()
        assertEquals(1, daus().size)
        // With the last DAU three days back, the next start brings the total from 1 to 4; the
        // expected flags show the new real DAU stored ahead of two synthetic backfilled ones.
        StatsUtils.localPrefs.latestDauTimestamp = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)
        restart()
        waitUntil { daus().size == 4 }
        val synthetic = daus().map { JSONObject(it.optionalParams!!).getBoolean("synthetic") }
        assertEquals(listOf(false, false, true, true), synthetic)
    }

    @Test
    fun debugLinesGoToLogcatAndToTheFileWhileEnabled() {
        // isDebug follows loggability of TAG, which is off until ShadowLog raises it to DEBUG.
        assertFalse(PelririxStats.isDebug())
        ShadowLog.setLoggable(PelririxStats.TAG, Log.DEBUG)
        assertTrue(PelririxStats.isDebug())
        PelririxStats.listenToFirebaseEvents { _, _ -> }
        PelririxStats.enableDebugFileWriting(context, true)
        try {
            PelririxStats.sendFirebaseEvent("logged_event")
        } finally {
            // File writing is turned off in finally, so the second event goes to logcat only and
            // never to the file.
            PelririxStats.enableDebugFileWriting(context, false)
        }
        PelririxStats.sendFirebaseEvent("unlogged_event")
        val file = File(context.filesDir, "pelririx_stats_log.txt").readText()
        assertTrue("firebase event: logged_event" in file)
        assertFalse("unlogged_event" in file)
        assertTrue(ShadowLog.getLogsForTag(PelririxStats.TAG).any { it.msg == "firebase event: unlogged_event" })
    }
}
