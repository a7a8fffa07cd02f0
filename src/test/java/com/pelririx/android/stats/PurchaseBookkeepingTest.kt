/*
 * Checks purchase bookkeeping in the database and preferences: subscription renewals, one IAP
 * record per order id, deleting cancelled purchases, waiting for a valid cdo client id, detecting
 * cdo by its meta-data, and fetching and keeping the install referrer. Suspend helpers run on
 * Dispatchers.IO through onIo, and every test listens to Firebase events from the start.
 */
package com.pelririx.android.stats

import android.content.Context
import android.os.Bundle
import app.referrer.InstallReferrerFetcher
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.events.SubEvent
import coroutines.dispatchSubEvent
import coroutines.fetchAdvertiserId
import coroutines.insertIapEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PurchaseBookkeepingTest : SdkTestSupport() {

    @Before
    fun listen() {
        PelririxStats.listenToFirebaseEvents { name, bundle -> firebaseEvents += name to bundle }
    }

    /**
     * Blocks the test thread until the suspend block returns from the IO dispatcher.
     */
    private fun <T> onIo(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Maps each stored subscription's order id to its renew count.
     */
    private fun subs() = onIo { StatsUtils.getAllSubEvents(context) }.associate { it.orderId to it.renewCount }

    private fun iaps() = onIo { StatsUtils.getAllIapEvents(context) }.map { it.orderId }

    /**
     * The number after .. is one below the renew count: GPA.1..4 stores GPA.1 with 5 and sends the
     * _5 key, and GPA.1..9 raises it to 10. Sending 10 again reaches the else branch of
     * dispatchSubEvent, where the counts are equal, so nothing is reported. An id without .. and a
     * blank id store nothing.
     */
    @Test
    fun subscriptionRenewalsAreStoredAndReportedOnce() {
        StatsUtils.processSubEvent(context, "GPA.1..4")
        waitUntil { "av_stats_subscription_renewed_5" in firebaseNames() }
        assertEquals(mapOf("GPA.1" to 5), subs())
        StatsUtils.processSubEvent(context, "GPA.1..9")
        waitUntil { "av_stats_subscription_renewed_10" in firebaseNames() }
        assertEquals(mapOf("GPA.1" to 10), subs())
        val again = CoroutineScope(Dispatchers.IO).launch { dispatchSubEvent(context, SubEvent(orderId = "GPA.1", renewCount = 10)) }
        waitUntil { again.isCompleted }
        assertEquals(1, firebaseNames().count { it == "av_stats_subscription_renewed_10" })
        StatsUtils.processSubEvent(context, "GPA.2")
        StatsUtils.processSubEvent(context, " ")
        assertEquals(mapOf("GPA.1" to 10), subs())
    }

    /**
     * The second insert finds the order id through existsByOrderId and adds no row.
     */
    @Test
    fun anIapEventIsStoredOncePerOrderId() {
        StatsUtils.insertIapEventFromOrderId(context, "GPA.5")
        waitUntil { iaps() == listOf("GPA.5") }
        onIo { insertIapEvent(context, "GPA.5") }
        assertEquals(listOf("GPA.5"), iaps())
    }

    /**
     * The lists passed are the ids still owned: GPA.6 and GPA.8 are deleted while GPA.5 and GPA.7
     * stay. One cancellation event of each kind follows, the IAP event first.
     */
    @Test
    fun cancelledPurchasesAreDeletedAndReported() {
        onIo {
            listOf("GPA.5", "GPA.6").forEach { insertIapEvent(context, it) }
            listOf("GPA.7", "GPA.8").forEach { StatsUtils.insertSubEvent(context, SubEvent(orderId = it, renewCount = 1)) }
        }
        StatsUtils.processCanceledPurchases(context, listOf("GPA.5"), listOf("GPA.7"))
        waitUntil { "av_stats_subscription_cancelled" in firebaseNames() }
        assertEquals(listOf("GPA.5"), iaps())
        assertEquals(setOf("GPA.7"), subs().keys)
        assertEquals(listOf("av_stats_iap_purchase_cancelled", "av_stats_subscription_cancelled"), firebaseNames())
    }

    /**
     * b1-ready is returned at once. After pending, the call is still waiting 300 ms later through
     * not-yet, and it completes only with b1-later.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun cdoClientIdIsAwaitedUntilItIsValid() {
        val cdoPrefs = context.getSharedPreferences("cdo_prefs_unsec", Context.MODE_PRIVATE)
        cdoPrefs.edit().putString("cfgGuid", "b1-ready").commit()
        assertEquals("b1-ready", onIo { StatsUtils.getValidCdoClientId(context) })
        cdoPrefs.edit().putString("cfgGuid", "pending").commit()
        val clientId = CoroutineScope(Dispatchers.IO).async { StatsUtils.getValidCdoClientId(context) }
        Thread.sleep(200)
        cdoPrefs.edit().putString("cfgGuid", "not-yet").commit()
        idleFor(300)
        assertFalse(clientId.isCompleted)
        cdoPrefs.edit().putString("cfgGuid", "b1-later").commit()
        waitUntil { clientId.isCompleted }
        assertEquals("b1-later", clientId.getCompleted())
    }

    /**
     * Neither missing meta-data nor meta-data without the expected key counts as cdo being
     * present.
     */
    @Test
    fun cdoIsNotPresentWithoutItsMetaData() {
        val app = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!
        app.metaData = null
        assertFalse(StatsUtils.isCdoPResent(context))
        app.metaData = Bundle().apply { putString("com.example.other", "x") }
        assertFalse(StatsUtils.isCdoPResent(context))
    }

    /**
     * Without the Play Store, the fetcher answers null and reports the unsupported feature, and
     * the advertising id is empty, as on the failure path of fetchAdvertiserId. Once the store is
     * installed, initialise() sends the referrer in the config request and stores it under
     * install_referer.
     */
    @Test
    fun referrerComesFromThePlayStoreOnlyWhenOneIsInstalledAndIsKept() {
        var referrer: String? = "unset"
        InstallReferrerFetcher().fetchInstallReferrer(context) { referrer = it }
        waitUntil { referrer != "unset" }
        assertNull(referrer)
        assertTrue(FirebaseStatBroadcast.EVENT_REFERRAL_FEATURE_NOT_SUPPORTED in firebaseNames())
        assertEquals("", onIo { var id: String? = null; fetchAdvertiserId(context) { id = it }; id })

        val installedWith = "utm_source=store&utm_medium=cpc"
        installPlayStore(installedWith)
        // A reply the listener has no branch of its own for, here a permission error, completes too.
        shadowOf(context).setThrowInBindService(SecurityException())
        // Resets the marker so that the wait below sees this call's answer.
        referrer = "unset"
        InstallReferrerFetcher().fetchInstallReferrer(context) { referrer = it }
        waitUntil { referrer != "unset" }
        assertNull(referrer)
        shadowOf(context).setThrowInBindService(null)
        initialise()
        assertEquals(installedWith, server.configRequests.single().getString("referrer"))
        assertEquals(installedWith, StatsUtils.prefs(context).prefs.getString("install_referer", null))
        // Stored, it is answered at once, without binding the service again.
        InstallReferrerFetcher().fetchInstallReferrer(context) { referrer = it }
        assertEquals(installedWith, referrer)
    }
}
