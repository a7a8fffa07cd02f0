/*
 * Checks initialise() against the test server: the ids it stores, the config request it sends, the
 * cgid taken from the answer, the Firebase events for success and failure, and how Firebase events
 * sent before a listener exists are delivered.
 */
package com.pelririx.android.stats

import app.stats.coroutines.SdkState
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InitialiseTest : SdkTestSupport() {

    /**
     * acid-1 and apid-1 are expected as the stored account and app ids, and the state must be
     * INITIALISED once initialise() returns.
     */
    @Test
    fun initialiseStoresIdsAndReachesInitialised() {
        initialise()
        assertEquals(SdkState.INITIALISED, PelririxStats.sdkState)
        assertEquals("acid-1", StatsUtils.localPrefs.accountId)
        assertEquals("apid-1", StatsUtils.localPrefs.appId)
    }

    /**
     * The cgid arrives with the config answer after initialise() returns, so the test waits for
     * it. The first-config requested and received events must each appear exactly once.
     */
    @Test
    fun initialiseStoresTheCgidTheServerAssigned() {
        initialise()
        waitUntil { StatsUtils.localPrefs.cgid.isNotBlank() }
        assertEquals(server.cgidOf(StatsUtils.localPrefs.clientId), StatsUtils.localPrefs.cgid)
        // Without Play services there is neither referrer nor advertising id, and the request still goes out.
        val payload = server.configRequests.single()
        assertEquals("apid-1", payload.getString("apid"))
        // An empty advertising id is sent as it is, because buildConfigPayload falls back to the
        // stored id only on null.
        assertEquals("", payload.getString("advertising_id"))
        // With no referrer given or stored, putting a null value leaves the key out of the
        // JSONObject.
        assertFalse(payload.has("referrer"))
        assertTrue(FirebaseStatBroadcast.EVENT_REFERRAL_FEATURE_NOT_SUPPORTED in firebaseNames())
        waitUntil { FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED in firebaseNames() }
        assertEquals(1, firebaseNames().count { it == FirebaseStatBroadcast.EVENT_FIRST_CONFIG_REQUESTED })
        assertEquals(1, firebaseNames().count { it == FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED })
        assertFalse(FirebaseStatBroadcast.EVENT_HTTP_FAILURE in firebaseNames())
    }

    /**
     * A 500 answer is reported with its code and as an initial config failure, and the cgid stays
     * empty.
     */
    @Test
    fun aFailedConfigAnswerIsReportedAndStoresNoCgid() {
        server.failWith = 500
        initialise()
        waitUntil { FirebaseStatBroadcast.EVENT_HTTP_FAILURE in firebaseNames() }
        assertEquals(500, firebaseBundle(FirebaseStatBroadcast.EVENT_HTTP_FAILURE)!!.getInt("code"))
        assertTrue(FirebaseStatBroadcast.EVENT_INITIAL_CONFIG_REQUEST_FAILURE in firebaseNames())
        assertEquals("", StatsUtils.localPrefs.cgid)
    }

    /**
     * Registering the listener delivers nothing by itself. The held events arrive, in order, ahead
     * of the next event sent, and a null bundle arrives as an empty one.
     */
    @Test
    fun firebaseEventsSentBeforeListeningAreReplayedInOrder() {
        PelririxStats.sendFirebaseEvent("early_1")
        PelririxStats.sendFirebaseEvent("early_2", null)
        PelririxStats.listenToFirebaseEvents { name, bundle -> firebaseEvents += name to bundle }
        assertTrue(firebaseEvents.isEmpty())
        PelririxStats.sendFirebaseEvent("live")
        assertEquals(listOf("early_1", "early_2", "live"), firebaseNames())
        assertTrue(firebaseBundle("early_2")!!.isEmpty)
    }
}
