package com.pelririx.android.stats

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.events.IapEvent
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.events.SubEvent
import com.pelririx.android.stats.firebase.FirebaseKey
import com.pelririx.android.stats.firebase.getRelevantAvStatsRetentionEvents
import com.pelririx.android.stats.firebase.getRelevantSubRenewedEvent
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.loge
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.storage.StatsDatabase
import app.stats.coroutines.CfgGuidChangeListener
import app.stats.coroutines.ConfigResponseCallback
import app.stats.coroutines.CancelledPurchasesProcessor
import app.stats.coroutines.insertEventCoroutine
import app.stats.coroutines.orderIdDiffCoroutine
import coroutines.PrefsLoader
import coroutines.dispatchSubEvent
import coroutines.fetchAdvertiserId
import coroutines.insertDauEvents
import coroutines.insertIapEvent
import coroutines.sendRenewedEvent
import coroutines.statsRequest
import currency.CurrencyCodes
import app.stats.dao.StatsPreferences
import app.dispatch.ConfigDispatchScheduler
import app.dispatch.StatsDispatchScheduler
import app.lifecycle.DauObserver
import app.referrer.InstallReferrerFetcher
import threads.ConfigRequest
import threads.ConnectivityChecker
import threads.DispatchState
import app.stats.threads.StatsResult
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Needed because commit() is used on purpose in generateConfigRequest.
 */
@SuppressLint("ApplySharedPref")
object StatsUtils {
    const val TAG = "StatsUtils"
    private const val MESSAGE_ERROR_INIT_FIRST =
        "Please initialize QuickStats first by calling Quickstats.initialise()"
    private var dbInstance: StatsDatabase? = null
    private val dbMutex = Mutex()
    lateinit var localPrefs: StatsPreferences
    lateinit var cdoSharedPreferenceChangeListener: OnSharedPreferenceChangeListener
    const val BILLING_SDK_VERSION_KEY = "billing-sdk"
    const val BILLING_SDK_COUNTRY_KEY = "gp-country"
    const val BILLING_SDK_JSON_KEY = "purchase-update"
    const val CDO_COEXIST_KEY = "cdo_coexist"
    const val PURCHASES_KEYWORD = "purchase"
    const val PRODUCT_KEYWORD = "details"
    val BILLING_SDK_VERSION = "1.3.4.256-SNAPSHOT".replace("-SNAPSHOT", "")
    private val secureRandom = SecureRandom()
    private val encryptionUtils: EncryptionUtils by lazy {
        EncryptionUtils()
    }

    /**
     * Marks stats dispatching as in progress and launches the stats request on the IO dispatcher
     * @param context application context
     */
    private fun generateStatsRequest(context: Context) {
        // The flag is set before launching, so a second sendStatsRequest arriving meanwhile is
        // skipped.
        DispatchState.statsInProgress = true
        CoroutineScope(Dispatchers.IO).launch {
            statsRequest(context)
        }
    }

    /**
     * Builds, encrypts and sends the config request
     * @param context application context
     */
    private fun generateConfigRequest(
        context: Context,
        referral: String? = null,
        advertisementId: String? = null,
        acId: String? = null,
        apId: String? = null
    ) {
        // This stays true until the answer is handled (ConfigLoader clears it) or initRequests
        // clears it; sendConfigRequest refuses to start while it is set.
        DispatchState.configInProgress = true
        // The flag is committed synchronously before the Firebase event, so later calls skip the
        // event even if the process dies right after.
        if (!localPrefs.prefs.getBoolean(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_REQUESTED, false)) {
            localPrefs.prefs.edit(commit = true) {
                putBoolean(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_REQUESTED, true)
            }
            PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_REQUESTED)
        }
        val jsonPayload =
            DispatchState.buildConfigPayload(context, referral, advertisementId, acId, apId)
        logd { "config request: $jsonPayload" }

        val encryptedAesAndGzipData =
            encryptAndCompress(jsonPayload.toString())

        val configRequest = ConfigRequest()

        // The staging endpoint is used only when the system property reads "true".
        val uri = if (getSystemDebugProperty("debug.com.pelririx.android.config.staging.endpoint")) {
            "https://staging-traffic.stats.example/config"
        } else {
            "https://traffic.stats.example/config"
        }
        configRequest.uri = uri
        configRequest.setBody(encryptedAesAndGzipData).send(ConfigResponseCallback(context))
    }

    /**
     * send firebase events when the config request returns with a bad response
     * @param response the config result
     */
    fun sendConfigBadResponseFirebaseEvents(response: StatsResult) {
        // A blank cgid means no config handshake has completed yet (same test as
        // serverHandshakeComplete). The initial-failure event is therefore only sent before the
        // first success, while the HTTP failure event is always sent.
        if (localPrefs.cgid.isBlank()) {
            PelririxStats.sendFirebaseEvent(
                FirebaseStatBroadcast.EVENT_INITIAL_CONFIG_REQUEST_FAILURE,
                Bundle().apply {
                    putInt("code", response.code)
                    putString("message", response.message)
                }
            )
        }

        PelririxStats.sendFirebaseEvent(
            FirebaseStatBroadcast.EVENT_HTTP_FAILURE,
            Bundle().apply {
                putInt("code", response.code)
                putString("message", response.message)
            }
        )
    }

    /**
     * send firebase events when the config request fails
     * @param e the exception which caused the failure
     */
    fun sendConfigOnFaileFirebaseEvents(e: Exception) {
        // Same rule as for a bad response: the initial-failure event only goes out while cgid is
        // still blank.
        if (localPrefs.cgid.isBlank()) {
            PelririxStats.sendFirebaseEvent(
                FirebaseStatBroadcast.EVENT_INITIAL_CONFIG_REQUEST_FAILURE,
                Bundle().apply {
                    putString("message", e.message)
                }
            )
        }

        PelririxStats.sendFirebaseEvent(
            FirebaseStatBroadcast.EVENT_HTTP_FAILURE,
            Bundle().apply {
                putString("message", e.message)
            }
        )
    }

    /**
     * delete from the database the relevant subscription events which are not valid anymore
     * @param context application context
     * @param orderId the order id of the subscription to delete
     */
    suspend fun deleteSubEvent(context: Context, orderId: String) {
        getDb(context).subEventDao().deleteByOrderId(orderId)
    }

    /**
     * gets a specific sub event from the database on a given order id
     * @param context application context
     * @param orderId the order id of the subscription event to get
     * @return the subscription event founded on database
     */
    suspend fun getSubEvent(context: Context, orderId: String): SubEvent? {
        return getDb(context).subEventDao().getByOrderId(orderId)
    }

    /**
     * update a subscription event on the database after communicating to firebase its event
     * @param context application context
     * @param orderId the subscription event order id to be updated
     * @param renewCount the renew count of the update
     */
    suspend fun updateSubEvent(context: Context, orderId: String, renewCount: Int) {
        getDb(context).subEventDao().updateRenewCount(orderId, renewCount)
    }

    /**
     * get all sub events from database
     * @param context application context
     * @return a list of subscription events from the database
     */
    suspend fun getAllSubEvents(context: Context): List<SubEvent> {
        return getDb(context).subEventDao().getAll()
    }

    /**
     * get all iap events from database
     * @param context application context
     * @return a list of in app purchase events from the database
     */
    suspend fun getAllIapEvents(context: Context): List<IapEvent> {
        return getDb(context).iapEventDao().getAll()
    }

    /**
     * delete a certain in app purchase event from the database
     * @param context application context
     * @param orderId the order id of the purchase event to delete
     */
    suspend fun deleteIapEvent(context: Context, orderId: String) {
        getDb(context).iapEventDao().deleteByOrderId(orderId)
    }

    /**
     * get all database events from Event table
     * @param context application context
     * @return a list of event from the database
     */
    suspend fun getEvents(context: Context): List<Event> {
        val dao = getDb(context).eventDao()
        // Batch size comes from "log_batch" and defaults to 50 events.
        val logBatch = prefs(context).prefs.getInt("log_batch", 50)
        return dao.getEvents(logBatch)
    }

    /**
     * Gets or creates singleton instance of Database
     * @param context application context
     * @return the database instance
     */
    suspend fun getDb(context: Context): StatsDatabase {
        // The mutex makes sure concurrent first callers build only one Room instance. The
        // application context keeps the singleton from holding on to an Activity.
        // fallbackToDestructiveMigration drops and recreates the tables when the schema version
        // changes without a migration, so stored events are lost in that case.
        dbMutex.withLock {
            return dbInstance ?: Room.databaseBuilder(
                context.applicationContext,
                StatsDatabase::class.java,
                "quickstats-db"
            ).fallbackToDestructiveMigration().build().also { dbInstance = it }
        }
    }

    /**
     * dispatch an event to send to firebase on a sub event renew
     * @param renewCount the renew count of the subscription event
     */
    suspend fun sendSubEventToFirebase(renewCount: Int) {
        val eventName = getRelevantSubRenewedEvent(renewCount)
        withContext(Dispatchers.Main) {
            sendRenewedEvent(eventName)
        }
    }

    /**
     * creates an event object for a dua event that was not generated
     * @param time the event time which is used to compute the previous days
     * @return the generated DAU event
     */
    private fun makeSyntheticDauEvent(time: Long): Event {
        if (!::localPrefs.isInitialized) {
            throw Exception(MESSAGE_ERROR_INIT_FIRST)
        }
        // Same shape as a real DAU, but flagged synthetic and dated at the given time.
        return Event(
            name = InternalEventKey.DAU,
            eventId = UUID.randomUUID().toString(),
            time = time,
            userId = localPrefs.cgid,
            optionalParams = JSONObject(
                mapOf(
                    "synthetic" to true,
                    CDO_COEXIST_KEY to localPrefs.prefs.getBoolean(
                        "is_cdo_clid_received",
                        false
                    )
                )
            ).toString()
        )
    }

    /**
     * Schedule the stats dispatch work
     * @param context application context
     */
    private fun scheduleStatsRequest(context: Context) {
        StatsDispatchScheduler.schedule(context)
    }

    /**
     * Schedule the config dispatch work
     * @param context application context
     */
    private fun scheduleConfigRequest(context: Context) {
        ConfigDispatchScheduler.schedule(context)
    }

    /**
     * Update StatPrefs with current time for latest DAU
     */
    private fun setDauTimestamp() {
        localPrefs.latestDauTimestamp = System.currentTimeMillis()
    }

    /**
     * Calculate days since latest DAU
     * @return Int for days since latest DAU or 1 if timestamp == -1L
     */
    private fun timeSinceLastDauInDays(): Int {
        // Counts local midnights from the day of the last DAU up to, but not including, today.
        // Last DAU yesterday at 23:50 and now 00:10 gives 1. Same day gives 0. A timestamp in the
        // future gives 0. Nothing recorded yet gives 1, so the first run still emits one DAU.
        val timestamp = localPrefs.prefs.getLong("latest_dau_timestamp", -1L)
        if (timestamp == -1L) return 1
        val date = Date(timestamp)
        return getDatesBetween(date, Date(System.currentTimeMillis())).size
    }

    /**
     * get all the dates between 2 dates
     * @param startDate the first date
     * @param endDate the last date
     * @return a list of dates between start and end date
     */
    private fun getDatesBetween(startDate: Date, endDate: Date): List<Date> {
        val calendar = getCalendarWithoutTime(startDate)
        val endCalendar = getCalendarWithoutTime(endDate)
        val dates: MutableList<Date> = ArrayList()
        while (calendar.before(endCalendar)) {
            val result = calendar.time
            dates.add(result)
            calendar.add(Calendar.DATE, 1)
        }
        return dates
    }

    /**
     * get from a given date the relevant calendar set to 0 hours and minutes
     * @param date the date to get the calendar for
     * @return the calendar object set to 0 hours and 0 minutes
     */
    private fun getCalendarWithoutTime(date: Date): Calendar {
        val calendar: Calendar = GregorianCalendar()
        calendar.time = date
        // Both HOUR and HOUR_OF_DAY are cleared so the result is local midnight whatever the AM/PM
        // state. Days are counted in the device's default time zone.
        calendar[Calendar.HOUR] = 0
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar
    }

    /**
     * Insert events to db coroutine scope
     * @param context application context
     * @param events Event(s) to insert
     */
    suspend fun insertEvents(context: Context, events: List<Event>) {
        getDb(context).eventDao().insert(*(events.toTypedArray()))
    }

    /**
     * handle canceled subscription and in app purchases
     * @param context the application context
     * @param listOfCurrentIapOrderIds list of current in app purchases order ids
     * @param listOfCurrentExtractedSubsOrderIds a list of extracted order ids
     */
    suspend fun extractCanceledPurchasesOrderIdSets(
        context: Context,
        listOfCurrentIapOrderIds: List<String>,
        listOfCurrentExtractedSubsOrderIds: List<String>
    ): Pair<Set<String?>, Set<String?>> {
        return withContext(Dispatchers.IO) {
            orderIdDiffCoroutine(
                context,
                listOfCurrentIapOrderIds,
                listOfCurrentExtractedSubsOrderIds
            )
        }
    }

    /**
     * Send initial stats + config request
     * @param context application context
     */
    fun initRequests(context: Context, acId: String? = null, apId: String? = null) {
        // Clears in-progress flags left over from an earlier run so the first requests are not
        // blocked. The config request waits for the referrer and then the advertiser id, while
        // scheduling and DAU registration run immediately.
        DispatchState.configInProgress = false
        DispatchState.statsInProgress = false

        InstallReferrerFetcher().fetchInstallReferrer(context) {
            getAdvertiserId(context) { adId ->
                sendConfigRequest(context, it, adId, acId, apId)
            }
        }

        scheduleConfigRequest(context)
        scheduleStatsRequest(context)
        registerDau(context)
    }

    /**
     * Compress and encrypt the payload
     * @param data The payload to encrypt and compress
     * @return String the result which will be sent as the body on the request
     */
    fun encryptAndCompress(data: String): String {
        // Compresses before encrypting, because ciphertext does not compress. The body is
        // form-encoded as "d=<cipher>&i=<iv>". Base64.DEFAULT adds line breaks and a trailing
        // newline, which URLEncoder escapes along with '+', '/' and '='.
        val gzipData = compressWithGZip(data.toByteArray())
        val (encryptedData, ivBytes) = encryptAES(gzipData)
        return "d=" + URLEncoder.encode(encryptedData, "UTF-8") + "&i=" + URLEncoder.encode(ivBytes, "UTF-8")
    }

    /**
     * A security function used to cypher the json payload
     * @param plainText The payload to cypher
     * @return Pair<String, String> containing the cyphered data and the iv
     */
    private fun encryptAES(plainText: ByteArray): Pair<String, String> {
        // The key is derived on every call with PBKDF2-HMAC-SHA1, 128 iterations and a 256-bit
        // length. These parameters must stay identical to decryptAES or the other side cannot
        // decrypt.
        val factory = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        val spec = javax.crypto.spec.PBEKeySpec(
            encryptionUtils.password().toCharArray(),
            encryptionUtils.salt().toByteArray(),
            128,
            256
        )
        val tmp = factory.generateSecret(spec)
        val secret = javax.crypto.spec.SecretKeySpec(tmp.encoded, "AES")

        val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding")
        // A fresh random 16-byte IV is used for every message and sent next to the ciphertext, so
        // equal payloads never encrypt alike.
        val ivBytes = ByteArray(16)
        secureRandom.nextBytes(ivBytes)
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secret, javax.crypto.spec.IvParameterSpec(ivBytes))
        return Pair(Base64.encodeToString(cipher.doFinal(plainText), Base64.DEFAULT), Base64.encodeToString(ivBytes, Base64.DEFAULT))
    }

    /**
     * A security function used to decrypt the json payload
     * @param data the data to decipher
     */
    fun decryptAES(data: ByteArray): ByteArray? {
        // Expects raw bytes laid out as a 16-byte IV followed by the ciphertext, unlike the
        // separate Base64 parts encryptAES produces. Anything shorter than 17 bytes returns null.
        // A wrong key or corrupt data makes doFinal throw.
        if (data.size < 17) {
            return null
        }
        val factory = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        val spec = javax.crypto.spec.PBEKeySpec(
            encryptionUtils.password().toCharArray(),
            encryptionUtils.salt().toByteArray(),
            128,
            256
        )
        val tmp = factory.generateSecret(spec)
        val secret = javax.crypto.spec.SecretKeySpec(tmp.encoded, "AES")

        val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding")
        val ivBytes = data.copyOfRange(0, 16)
        val cipherText = data.copyOfRange(16, data.size)

        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secret, javax.crypto.spec.IvParameterSpec(ivBytes))
        return cipher.doFinal(cipherText)
    }

    /**
     * Compress data
     * @param input ByteArray to compress
     * @return compressed ByteArray
     */
    private fun compressWithGZip(input: ByteArray): ByteArray {
        // The inner use closes the GZIPOutputStream before toByteArray runs. Closing writes the
        // gzip trailer, and without it the output is truncated.
        return ByteArrayOutputStream().use { bos ->
            GZIPOutputStream(bos).use { it.write(input); it.flush() }
            bos.toByteArray()
        }
    }

    /**
     * Decompress data
     * @param input gzip compressed ByteArray
     * @return decompressed ByteArray
     */
    fun decompressWithGZip(input: ByteArray): ByteArray {
        // Input that is not gzip throws ZipException or IOException.
        ByteArrayInputStream(input).use { bis ->
            GZIPInputStream(bis).use { gis ->
                ByteArrayOutputStream().use { bos ->
                    gis.copyTo(bos)
                    return bos.toByteArray()
                }
            }
        }
    }

    /**
     * Application ID
     * @param context application context
     * @return String representing unique app package name
     */
    fun getApplicationId(context: Context): String = context.applicationContext.packageName

    /**
     * Android version
     * @return String OS version
     */
    fun getAndroidVersion(): String = Build.VERSION.RELEASE

    fun getAndroidModelManufacturer(): String =
        "model=${Build.MODEL.trim()},manufacturer=${Build.MANUFACTURER.trim()}"

    /**
     * Mobile country code that may be used in config
     * @param context Context for getting the TelephonyManager
     * @return Int mcc
     */
    fun getMcc(context: Context): Int {
        // networkOperator is MCC followed by MNC, e.g. "310260" gives mcc 310. It is empty when
        // there is no operator, and then this returns 0.
        val tm = ContextCompat.getSystemService(context, TelephonyManager::class.java)!!
        val networkOperator = tm.networkOperator
        var mcc = 0

        if (!TextUtils.isEmpty(networkOperator)) {
            mcc = networkOperator.substring(0, 3).toInt()
        }
        return mcc
    }

    /**
     * Mobile network code that may be used in config
     * @param context Context for getting the TelephonyManager
     * @return Int mnc
     */
    fun getMnc(context: Context): Int {
        val tm = ContextCompat.getSystemService(context, TelephonyManager::class.java)!!
        val networkOperator = tm.networkOperator
        var mnc = 0

        if (!TextUtils.isEmpty(networkOperator)) {
            // Everything after the 3-digit MCC, e.g. "310260" gives 260. Leading zeros are lost,
            // so "23401" gives 1.
            mnc = networkOperator.substring(3).toInt()
        }
        return mnc
    }

    /**
     * Current version of app to send stats request
     * @param context Context for getting the PackageManager
     * @return String current version
     */
    fun getVersionName(context: Context): String? {
        var result: String? = null
        try {
            result = context.packageManager
                .getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            loge(e) { e.message ?: "getVersionName: PackageManager.NameNotFoundException" }
        }
        return result
    }

    /**
     * Current version code of app to send stats request
     * @param context Context for getting the PackageManager
     * @return Long current version code
     */
    fun getVersionCode(context: Context): Long {
        var result: Long = 0
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28. Older releases only have the int versionCode.
            // Returns 0 if the package is not found.
            result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            loge(e) { e.message ?: "getVersionCode: PackageManager.NameNotFoundException" }
        }
        return result
    }

    /**
     * Send StatsRequest after verifying internet is available
     * @param context application context
     */
    fun sendStatsRequest(context: Context) {
        if (DispatchState.statsInProgress) {
            logd { "sendStatsRequest: currently dispatching. Wait until next round" }
        } else {
            // Without internet nothing is sent and nothing is logged; the scheduled work retries
            // later.
            if (ConnectivityChecker.hasInternet(context)) {
                generateStatsRequest(context)
            }
        }
    }

    /**
     * Send ConfigRequest after verifying internet is available
     * @param context application context
     */
    fun sendConfigRequest(
        context: Context,
        referral: String? = null,
        advertisementId: String? = null,
        acId: String? = null,
        apId: String? = null
    ) {
        if (DispatchState.configInProgress) {
            logd { "sendConfigRequest: currently dispatching. Wait until next round" }
        } else {
            if (ConnectivityChecker.hasInternet(context)) {
                logd { "sendConfigRequest: requesting config" }
                generateConfigRequest(context, referral, advertisementId, acId, apId)
            } else {
                logd { "sendConfigRequest: could not request config, no internet connection" }
            }
        }
    }

    /**
     * insert a sub event to dataset if the event does not exist already
     * @param context application context
     * @param subEvent the subscription event to save
     */
    suspend fun insertSubEvent(context: Context, subEvent: SubEvent) {
        val dao = getDb(context).subEventDao()
        // An existing row for the same order id is kept, and the new one is ignored.
        if (dao.existsByOrderId(subEvent.orderId)) return

        dao.insert(subEvent)
    }

    /**
     * insert iap event from order it
     * @param context application context
     * @param orderId the order id of the purchased iap
     */
    fun insertIapEventFromOrderId(context: Context, orderId: String?) {
        if (orderId.isNullOrBlank()) return
        CoroutineScope(Dispatchers.IO).launch {
            insertIapEvent(context, orderId)
        }
    }

    /**
     * Insert single event to db within coroutine scope
     * @param context application context
     * @param event Event to insert
     */
    suspend fun insertEvent(context: Context, event: Event) {
        getDb(context).eventDao().insert(event)
        logd { "insertEvent: $event" }
        logd { "dispatchedInternalEvent: ${event.name.printableName}" }
    }

    /**
     * verifies if db is empty
     * @param context application context
     * @return Boolean for whether Event table is empty
     */
    suspend fun isDbEmpty(context: Context): Boolean {
        return getDb(context).eventDao().isEmpty()
    }

    /**
     * delete list of events from table Event
     * @param context application context
     * @param events List<Event> to delete from table
     */
    suspend fun deleteEvents(context: Context, events: List<Event>) {
        getDb(context).eventDao().deleteEvents(events.map { it.eventId })
    }

    /**
     * process a subscription event
     * @param context application context
     * @param orderId the order id of the subscription to process
     */
    fun processSubEvent(context: Context, orderId: String?) {
        if (orderId.isNullOrBlank()) return

        val subEvent = makeSubEventFromOrderId(orderId)
        // renewCount 0 means the id had no "..N" suffix, so nothing is dispatched for it here. An
        // id such as "..4" cleans to blank and is skipped too.
        if (subEvent.orderId.isBlank() || subEvent.renewCount == 0) return

        CoroutineScope(Dispatchers.IO).launch {
            dispatchSubEvent(context, subEvent)
        }
    }

    /**
     * transforms the order id of the subscription purchase into sub event object
     * @param orderId the order id to make the sub event from
     * @return the sub event founded with the order id
     */
    fun makeSubEventFromOrderId(orderId: String): SubEvent {
        // Greedy match on a trailing "..N". "abc.123..2" gives orderId "abc.123" and renewCount 3.
        // "a..1..2" gives "a..1" and 3. Without a suffix, the id is kept and renewCount is 0. A
        // suffix beyond Int range throws NumberFormatException.
        val renewRegex = Regex("^(.*)\\.\\.(\\d+)$")
        val matchResult = renewRegex.find(orderId)
        var cleanOrderId = orderId
        var renewCount = 0
        if (matchResult != null) {
            cleanOrderId = matchResult.groupValues[1]
            renewCount = matchResult.groupValues[2].toInt() + 1
        }
        return SubEvent(
            orderId = cleanOrderId,
            renewCount = renewCount
        )
    }

    /**
     * removes the entries with a null key from the optional params
     * @param optionalParams map of the optional params
     * @return the map without the null keys
     */
    fun removeNullKeyEntriesFromMap(optionalParams: Map<out String?, Any?>): MutableMap<String?, Any?> {
        val optionalParamsMap = optionalParams.toMutableMap()
        val keysToRemove = ArrayList<String?>()
        // Keys are collected first and removed afterwards, because removing while iterating the
        // key set would throw ConcurrentModificationException. The caller's map is untouched; a
        // copy is returned.
        for (key in optionalParamsMap.keys) {
            if (key == null) {
                keysToRemove.add(key)
            }
        }
        val iterator: MutableIterator<String?> = keysToRemove.iterator()
        while (iterator.hasNext()) {
            optionalParamsMap.remove(iterator.next())
                .also { loge { "Removed key value pair with a null key from optional param map" } }
        }
        return optionalParamsMap
    }

    /**
     * make event of a certain event name
     * @param eventName name of the event to make
     * @optionalParams optional parameters for the event
     * @return the make event
     */
    fun makeEvent(eventName: InternalEventKey, optionalParams: Map<out String?, Any?>?): Event {
        // Requires localPrefs, which prefs(context) or initialisation sets up; otherwise this
        // throws.
        if (!::localPrefs.isInitialized) {
            throw Exception(MESSAGE_ERROR_INIT_FIRST)
        }

        val event = Event(
            name = eventName,
            eventId = UUID.randomUUID().toString(),
            time = System.currentTimeMillis(),
            userId = localPrefs.cgid
        )

        optionalParams?.let {
            // JSONObject rejects a null key, so those entries are removed before serialising.
            val optionalParams = removeNullKeyEntriesFromMap(it)
            event.optionalParams = JSONObject(optionalParams).toString()
        }
        return event
    }

    /**
     * make a custom event with just a revenue stream id
     * @param eventName the revenue stream id of the custom event
     * @return make custom event with just event id that is destined to user-defined "custom_revenue"
     */
    fun makeCustomRevenueEvent(eventName: String): Event {
        if (!::localPrefs.isInitialized) {
            throw Exception(MESSAGE_ERROR_INIT_FIRST)
        }
        return Event(
            name = InternalEventKey.CUSTOM_REVENUE,
            eventId = UUID.randomUUID().toString(),
            time = System.currentTimeMillis(),
            userId = localPrefs.cgid,
            optionalParams = """{"revenue_stream_id":"$eventName"}"""
        )
    }

    /**
     * make a custom event with revenue stream id and revenue
     * @param eventName the revenue stream id of the custom event
     * @param eventValue the revenue occurred
     * @param eventCurrency the currency of that revenue
     * @return make custom event with id and revenue that is destined to user-defined "custom_revenue"
     */
    fun makeCustomRevenueEvent(eventName: String, eventValue: Double, eventCurrency: String): Event {
        if (!::localPrefs.isInitialized) {
            throw Exception(MESSAGE_ERROR_INIT_FIRST)
        }
        return Event(
            name = InternalEventKey.CUSTOM_REVENUE,
            eventId = UUID.randomUUID().toString(),
            time = System.currentTimeMillis(),
            userId = localPrefs.cgid,
            optionalParams =
            """{"revenue_stream_id":"$eventName", "value": $eventValue, "currency": "$eventCurrency"}"""
        )
    }

    /**
     * verifies if the service has been initiated previously
     * @return boolean value which verifies if the service has been initiated previously
     */
    fun serverHandshakeComplete(): Boolean {
        if (!::localPrefs.isInitialized) {
            throw Exception(MESSAGE_ERROR_INIT_FIRST)
        }
        return localPrefs.cgid.isNotBlank()
    }

    /**
     * Checks for and sends any lost DAU events.
     * If the latest DAU is one calendar day old (or none was recorded), a single non-synthetic
     * DAU event is inserted.
     * If more calendar days have passed, one DAU event for today plus one synthetic DAU event
     * for each further missed day are inserted, each synthetic one dated a day earlier than
     * the previous.
     */
    fun addDausIfMissing(context: Context) {
        // Example: 3 days gives one DAU for now plus synthetic ones at now minus 24h and now minus
        // 48h. Synthetic times are exact 24-hour steps back from the real event, not midnights.
        // The timestamp is written before the insert is launched, so a second call on the same day
        // sees 0 and adds nothing.
        val daysSinceLastDau = timeSinceLastDauInDays()
        when {
            daysSinceLastDau >= 2 -> {
                setDauTimestamp()
                logd { "addDausIfMissing: adding 1 DAU for today + synthetic DAU(s)" }
                val event = makeEvent(
                    InternalEventKey.DAU,
                    optionalParams = mapOf(
                        "synthetic" to false,
                        CDO_COEXIST_KEY to localPrefs.prefs.getBoolean(
                            "is_cdo_clid_received",
                            false
                        )
                    )
                )
                val events = mutableListOf(event)
                // Create "synthetic" (backfilled) DAU events
                logd { "adding ${daysSinceLastDau - 1} synthetic DAUs" }
                for (i in 1 until daysSinceLastDau) {
                    val timestamp =
                        event.time - (i.toDuration(DurationUnit.DAYS).inWholeMilliseconds)
                    events.add(makeSyntheticDauEvent(timestamp))
                }
                CoroutineScope(Dispatchers.IO).launch {
                    insertDauEvents(context, events)
                }
            }
            daysSinceLastDau == 1 -> {
                setDauTimestamp()
                logd { "addDausIfMissing: adding 1 DAU as synthetic = false" }
                val event = makeEvent(
                    InternalEventKey.DAU,
                    optionalParams = mapOf(
                        "synthetic" to false,
                        CDO_COEXIST_KEY to localPrefs.prefs.getBoolean(
                            "is_cdo_clid_received",
                            false
                        )
                    )
                )
                CoroutineScope(Dispatchers.IO).launch {
                    insertEventCoroutine(context, event)
                }
            }
            else -> {
                logd { "addDausIfMissing: no DAUs missing" }
            }
        }
    }

    /**
     * provide the GPS advertiser id if present/available
     * @param context: application context
     * @param onCompleteListener: a callback that will be running on completion of the gps advertiser id check
     */
    fun getAdvertiserId(context: Context, onCompleteListener: (String) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            fetchAdvertiserId(context, onCompleteListener)
        }
    }

    /**
     * register to the ProcessLifecycleOwner an observable function
     * @param context: the application context
     */
    fun registerDau(context: Context) {
        ProcessLifecycleOwner.get().lifecycle.addObserver(DauObserver(context))
    }

    /**
     * get a set of relevant ad impression event parameters used in firebase
     * @return the the set of relevant ad impression event parameters used in firebase
     */
    fun getRelevantAdImpressionEvents(): List<FirebaseKey> {
        return listOf(
            FirebaseKey.AdImpression,
            FirebaseKey.AdImpression2,
            FirebaseKey.AdImpression3,
            FirebaseKey.AdImpression4,
            FirebaseKey.AdImpression5
        )
    }

    /**
     * get the relevant retention days used in firebase event since the app installation days since
     * stats packaged has been installed without counting milliseconds and keeping only days and updates
     * corresponding shared prefs
     * @param context application context
     * @return a set of relevant retention days used in firebase event since the app installation
     */
    fun getRelevantRetentionEvents(context: Context): ArrayList<FirebaseKey> {
        val statsPrefs = prefs(context)
        val now = System.currentTimeMillis()

        // The stored value is epoch milliseconds. On the first call it is set to now, so timeSince
        // is 0 and nothing is returned.
        var installedTimestamp =
            statsPrefs.prefs.getLong("installed_timestamp_seconds", 0L)
        if (installedTimestamp <= 0) {
            installedTimestamp = System.currentTimeMillis()
            statsPrefs.prefs.edit {
                putLong("installed_timestamp_seconds", installedTimestamp)
            }
        }

        val timeSince = now - installedTimestamp
        val returns = ArrayList<FirebaseKey>()
        if (timeSince > 0) {
            val lastReportedDay = statsPrefs.prefs.getInt(
                "daysSinceAppInstallLastReportedValue", 0
            )
            val setForSendingRetentionEvents = getRelevantAvStatsRetentionEvents(
                TimeUnit.DAYS.convert(timeSince, TimeUnit.MILLISECONDS),
                lastReportedDay
            )

            // Only entries whose triggeredOnDay exceeds every earlier one are kept, so the result
            // is strictly increasing. The persisted day only ever grows, which keeps a day from
            // being reported twice.
            var biggestDay = 0
            for (retentionEvent in setForSendingRetentionEvents) {
                if (retentionEvent.triggeredOnDay > biggestDay
                ) {
                    biggestDay = retentionEvent.triggeredOnDay
                    returns.add(retentionEvent)
                }
            }
            if (biggestDay > lastReportedDay) {
                statsPrefs.prefs.edit {
                    putInt(
                        "daysSinceAppInstallLastReportedValue",
                        biggestDay
                    )
                }
            }
        }
        return returns
    }

    /**
     * increments by 1 times an ad has been viewed
     * @param context application context
     * @return number of time ad views
     */
    fun onAdViewed(context: Context): Long {
        val statsPrefs = prefs(context)
        // The first call returns 1. The counter is stored as a Long.
        val adViewCount = statsPrefs.prefs.getLong(
            "ad_view_count",
            0
        ) + 1
        statsPrefs.adViewCount = adViewCount
        return adViewCount
    }

    /**
     * increments by 1 times an ad has been clicked
     * @param context application context
     * @return number of time ad clicks
     */
    fun onAdClicked(context: Context): Long {
        val statsPrefs = prefs(context)
        val adClickCount = statsPrefs.prefs.getLong(
            "ad_click_count",
            0
        ) + 1
        statsPrefs.adClickCount = adClickCount
        return adClickCount
    }

    /**
     * increments by 1 times a user defined revenue has occurred
     * @param context application context
     * @return number of occurrences of revenue
     */
    fun onCustomRevenueOccurred(context: Context): Long {
        val statsPrefs = prefs(context)
        val occurrences = statsPrefs.prefs.getLong(
            "custom_revenue_occurences",
            0
        ) + 1
        statsPrefs.customRevenueOccurrences = occurrences
        return occurrences
    }

    /**
     * Enables file writing of logcat messages
     * @param context application context
     * @param enabled whether file writing is enabled
     */
    fun enableFileWriting(context: Context, enabled: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StatsLogger.enableFileWriting(context, enabled)
        }
    }

    /**
     * determine current process name, through the official method from Pie on and through
     * reflection before
     * @return a string of the current process name
     */
    fun getProcessName(): String? {
        // using the official method
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the public call is used. Before that the value is read by reflection,
            // and null is returned if that fails.
            return Application.getProcessName()
        }
        // using reflection
        try {
            @SuppressLint("PrivateApi") val activityThread = Class.forName("android.app.ActivityThread")
            val methodName = "currentProcessName"
            val getProcessName = activityThread.getDeclaredMethod(methodName)
            val processName = getProcessName.invoke(null)
            return processName as String
        } catch (e: Exception) {
            loge(e) { e.message ?: "getProcessName: exception" }
        }
        return null
    }

    /**
     * verifies if a string is valid for a certain format without any special character or space
     * @return boolean value if the given String is valid for any use in name of event and params
     */
    fun String.isValidForm(): Boolean {
        // An empty string fails, because at least one character is required.
        return this.matches(Regex("^[a-zA-Z0-9_-]+$"))
    }

    /**
     * verify if a string is valid for a certain format by looking on length
     * @return boolean value if the given String is valid for any use in name of event and params
     */
    fun String.isWithin255CharLength(): Boolean {
        return this.length <= 255
    }

    /**
     * verifies if a string has a three letter format to be valid with length equals 3
     * @return boolean value if the given String is valid for any use in name of event and params
     */
    fun String.isThreeLetters(): Boolean {
        // Only the length is checked; any three characters pass.
        return this.length == 3
    }

    /**
     * verifies if a string ia currency is valid.
     * @return boolean value if the given String is a valid currency code
     */
    fun String.isValidCurrency(): Boolean {
        return this in CurrencyCodes.codes
    }

    /**
     * handle the cancelled in app purchases and subscriptions
     * @param context application context
     * @param listOfCurrentIapOrderIds a list of current iap order ids
     * @param listOfCurrentExtractedSubsOrderIds a list of extracted subscription order ids
     */
    fun processCanceledPurchases(
        context: Context,
        listOfCurrentIapOrderIds: List<String>,
        listOfCurrentExtractedSubsOrderIds: List<String>
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            CancelledPurchasesProcessor(
                context,
                listOfCurrentIapOrderIds,
                listOfCurrentExtractedSubsOrderIds
            )
        }
    }

    /**
     * verifies if CDO is used in the current app
     * @param context from application context
     * @return boolean value to confirm if CDO is integrated in the current app
     */
    fun isCdoPResent(context: Context): Boolean {
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData ?: return false
        // Both meta-data keys must be present for this to return true.
        return metaData.getString("com.calldorado.AccountId") != null &&
            metaData.getString("com.calldorado.AppId") != null
    }

    /**
     * this function suspends until the client id is valid (generated)
     * @param context applicaiton context
     * @return the valid client id, once it is available
     */
    suspend fun getValidCdoClientId(context: Context): String {
        // Registers the listener before reading the current value, so a change made between the
        // read and the registration cannot be missed. If the value already starts with "b1-", the
        // listener is removed and the coroutine resumes at once. Otherwise it stays suspended
        // until something resumes the continuation handed to CfgGuidChangeListener.
        return suspendCoroutine { continuation ->
            val prefs = context.getSharedPreferences(
                "cdo_prefs_unsec",
                Context.MODE_PRIVATE
            )
            // SharedPreferences keeps only a weak reference to its listeners. Holding the listener
            // in this object field keeps it from being collected while the coroutine waits. A
            // second concurrent call overwrites the field.
            cdoSharedPreferenceChangeListener = CfgGuidChangeListener(prefs, continuation)
            prefs.registerOnSharedPreferenceChangeListener(cdoSharedPreferenceChangeListener)
            val clid = prefs.getString("cfgGuid", "") ?: ""
            if (clid.startsWith("b1-")) {
                prefs.unregisterOnSharedPreferenceChangeListener(cdoSharedPreferenceChangeListener)
                continuation.resume(clid)
            }
        }
    }

    /**
     * reads a system property and tells whether it is set to true
     */
    fun getSystemDebugProperty(key: String): Boolean {
        var debugProp: String? = null
        try {
            // SystemProperties.get returns "" for an unset key, which reads as false. A reflection
            // failure leaves null, which also reads as false. Only "true", in any case, gives
            // true.
            val clazz = Class.forName("android.os.SystemProperties")
            val getter = clazz.getMethod("get", String::class.java)
            debugProp = getter.invoke(null, key) as String
        } catch (e: Exception) {
            loge(e) { e.message ?: "getSystemDebugProperty: exception" }
        }
        return debugProp.toBoolean()
    }

    /**
     * initiate or set the shared prefs static variable, retrieves the service instance
     * @param context application context
     * @return stats prefs instance
     */
    fun prefs(context: Context): StatsPreferences {
        // Creates the preferences on first use. This is what makes the isInitialized checks
        // elsewhere pass when init was not called.
        if (!::localPrefs.isInitialized) {
            localPrefs = StatsPreferences(context, PrefsLoader(null))
        }
        return localPrefs
    }
}
