package com.pelririx.android.stats

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.RoomDatabase
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.referrer.InstallReferrerFetcher
import app.stats.coroutines.SdkState
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.playstore.InstallReferrerService
import stubs.traffic.TrafficServer
import threads.DispatchState
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Each test gets a fresh app, a test WorkManager, the stand-in traffic server and an SDK reset to
 * its first state (the SDK's objects outlive a test inside Robolectric's sandbox).
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestSupport {
    lateinit var context: Application
    lateinit var server: TrafficServer
    val firebaseEvents = CopyOnWriteArrayList<Pair<String, Bundle?>>()

    @Before
    fun startHost() {
        context = RuntimeEnvironment.getApplication()
        resetSdk()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        server = TrafficServer()
    }

    @After
    fun stopHost() {
        waitUntil { !DispatchState.statsInProgress && !DispatchState.configInProgress }
        server.close()
    }

    /**
     * Listens to Firebase events, then initialises as a host app does, until the config is in.
     * Listening first makes the preferences before initialise makes its own: under Robolectric
     * (no AndroidKeyStore) each new StatsPreferences wipes the store, so they must not overlap.
     */
    fun initialise() {
        PelririxStats.listenToFirebaseEvents { name, bundle -> firebaseEvents += name to bundle }
        PelririxStats.initialise(context, acId = "acid-1", apId = "apid-1")
        // The config round trip ends with this event, whatever the answer.
        waitUntil { FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED in firebaseNames() }
    }

    /**
     * Installs the Play Store stand-in, whose install referrer service answers [referrer]. Robolectric
     * would call onServiceDisconnected on unbind, which Android never does; that is turned off.
     */
    fun installPlayStore(referrer: String) {
        val playStore = "com.android.vending"
        val component = ComponentName(playStore, "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val intent = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component)
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = playStore
            longVersionCode = 80837300
        })
        shadowOf(context.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = playStore; name = component.className }
        })
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, component, InstallReferrerService(referrer))
        shadowOf(context).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    fun firebaseNames() = firebaseEvents.map { it.first }

    fun firebaseBundle(name: String): Bundle? = firebaseEvents.last { it.first == name }.second

    /** The events of that name the stand-in server received in stats batches. */
    fun received(name: String): List<JSONObject> = server.receivedEvents.filter { it.getString("name") == name }

    fun waitForReceived(name: String): JSONObject {
        waitUntil { received(name).isNotEmpty() && !DispatchState.statsInProgress }
        return received(name).last()
    }

    fun storedEvents(): List<Event> = runBlocking(Dispatchers.IO) { StatsUtils.getDb(context).eventDao().getEvents(-1) }

    /** Runs the main looper until the condition holds (the SDK's coroutines post to it). */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) {
                "condition not met in $timeoutMillis ms; stats in progress: ${DispatchState.statsInProgress}," +
                    " firebase: ${firebaseNames()}, server got: ${server.receivedEvents.map { it.getString("name") }}"
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        waitUntil { System.currentTimeMillis() >= end }
    }

    private fun resetSdk() {
        fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
        PelririxStats.sdkState = SdkState.NOT_INITIALISED
        PelririxStats.appContext = context
        field(PelririxStats, "firebaseEventCallback").set(PelririxStats, null)
        (field(PelririxStats, "earlyFirebaseEventsList").get(PelririxStats) as MutableList<*>).clear()
        (field(StatsUtils, "dbInstance").get(StatsUtils) as RoomDatabase?)?.close()
        field(StatsUtils, "dbInstance").set(StatsUtils, null)
        field(StatsUtils, "localPrefs").set(StatsUtils, null)
        DispatchState.statsInProgress = false
        DispatchState.configInProgress = false
        InstallReferrerFetcher.attemptCount = 0
        // Left STARTED by a DAU test, it would hand every DAU observer an onStart at once.
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
    }
}
