/*
 * Keeps identifiers and counters for a stats client in an encrypted SharedPreferences file, and
 * falls back to a plain file if building the encrypted one fails twice. The preferences are
 * created lazily. The constructor starts an IO coroutine that forces that creation and then hands
 * the instance to the callback on the main thread. The app and account ids are read from
 * preferences first, then from manifest meta-data, and written back to preferences; an
 * InitException is thrown if they are still blank. Counter-style properties are write-only: their
 * getters throw, and their setters go through putValue.
 */
package app.stats.dao

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.android.stats.logging.loge
import java.lang.ref.WeakReference
import java.security.GeneralSecurityException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Storage for client id, apid, etc in SharedPreferences.
 * All functions are thread-blocking.
 */
class StatsPreferences(
    context: Context,
    callback: suspend (StatsPreferences) -> Unit
) {

    // Built on first use. Every accessor blocks until creation finishes.
    val prefs: SharedPreferences by lazy { createPreferences(context) }

    /**
     * Only the appId and accountId manifest lookups use this reference; if it has been cleared,
     * they skip the lookup and end up throwing InitException.
     */
    private val contextRef = WeakReference(context.applicationContext)

    init {
        // Warm up the preferences off the main thread, then notify on the main thread
        CoroutineScope(Dispatchers.IO).launch {
            // The key and default are irrelevant: any read makes the lazy delegate run
            // createPreferences here on the IO dispatcher, so that cost is paid before the
            // callback fires.
            getPrefs().getLong("", 0)
            // This is a child of the warm-up coroutine, so the callback starts only after
            // createPreferences has returned; Dispatchers.Main needs an Android main looper.
            launch(Dispatchers.Main) {
                callback(this@StatsPreferences)
            }
        }
    }

    /**
     * The public prefs property already compiles to a JVM method named getPrefs, so this private
     * function needs a different JVM name to avoid a signature clash.
     */
    @JvmName("sharedPreferences")
    private fun getPrefs(): SharedPreferences = prefs

    var clientId: String
        get() {
            var clientId = getPrefs().getString(CLIENT_ID, null)
            if (clientId == null) {
                // On first read the id becomes the prefix plus a random UUID, for example "b1-"
                // plus 36 characters, 39 in total.
                clientId = B1_PREFIX + UUID.randomUUID().toString()
                // The value is stored through the setter, so later reads return the same id
                // instead of generating a new one.
                this.clientId = clientId
            }
            return clientId
        }
        set(value) {
            getPrefs().edit {
                putString(CLIENT_ID, value)
            }
        }

    val appId: String
        get() {
            var apid = getPrefs().getString(APP_ID, null)
            if (apid == null) {
                try {
                    val context = contextRef.get()
                    if (context != null) {
                        val app = context.packageManager?.getApplicationInfo(
                            context.packageName,
                            PackageManager.GET_META_DATA
                        )
                        if (app != null) {
                            // If the manifest has no meta-data block, metaData is null and this
                            // line throws the NullPointerException handled below.
                            apid = app.metaData.getString("com.pelririx.android.apid")
                        }
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    loge(e) { appIdNotFoundMessage(e) }
                } catch (e: NullPointerException) {
                    loge(e) { appIdNullMessage(e) }
                }

                // The value is written back even when null; SharedPreferences treats putString
                // with null as removal, so the manifest is consulted again on the next read.
                storedAppId = apid
            }
            // A blank stored value such as "" is non-null, so it skips the manifest lookup above
            // and throws here on every read until setApid replaces it.
            if (apid.isNullOrBlank()) {
                throw InitException("Please add apid to manifest or call setApid()")
            } else {
                return apid
            }
        }

    /**
     * An explicit value takes priority over the manifest because the getter only falls back to the
     * manifest when the key is absent; passing null removes the key.
     */
    fun setApid(apid: String?) { storedAppId = apid }

    private var storedAppId: String?
        get() = getPrefs().getString(APP_ID, null)
        set(value) {
            getPrefs().edit {
                putString(APP_ID, value)
            }
        }

    val accountId: String
        get() {
            var accountId = getPrefs().getString(ACCOUNT_ID, null)
            if (accountId == null) {
                try {
                    val context = contextRef.get()
                    if (context != null) {
                        val app = context.packageManager?.getApplicationInfo(
                            context.packageName,
                            PackageManager.GET_META_DATA
                        )
                        if (app != null) {
                            // Same lookup as appId, using the account meta-data entry; a missing
                            // meta-data block is handled by the NullPointerException catch.
                            accountId = app.metaData.getString("com.pelririx.android.acid")
                        }
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    loge(e) { accountIdNotFoundMessage(e) }
                } catch (e: NullPointerException) {
                    loge(e) { accountIdNullMessage(e) }
                }

                // Null removes the key, so a later read repeats the manifest lookup.
                storedAccountId = accountId
            }
            if (accountId.isNullOrBlank()) {
                throw InitException("Please add acid to manifest or call setAcid()")
            } else {
                return accountId
            }
        }

    /**
     * This override also beats the manifest, and null clears it.
     */
    fun setAcid(acid: String?) { storedAccountId = acid }

    private var storedAccountId: String?
        get() = getPrefs().getString(ACCOUNT_ID, null)
        set(value) {
            getPrefs().edit {
                putString(ACCOUNT_ID, value)
            }
        }

    fun setReferrer(referrer: String?) { installReferer = referrer }

    /**
     * Null is a valid value here; assigning null removes the stored referrer.
     */
    var installReferer: String?
        get() = getPrefs().getString(INSTALL_REFERER, null)
        set(value) {
            getPrefs().edit {
                putString(INSTALL_REFERER, value)
            }
        }

    /**
     * An unset key reads as an empty string, never null.
     */
    var cgid: String
        get() = getPrefs().getString(CLIENT_GAME_ID, "").orEmpty()
        set(value) = putValue(CLIENT_GAME_ID, value)

    /**
     * Write-only: the setter stores the timestamp, while reading the property always throws.
     */
    var latestDauTimestamp: Long
        get() = throw RuntimeException("incorrectmethodcall") // we don't need this method, it`s just a stub
        set(latestDauTimestamp) = putValue(LATEST_DAU_TIMESTAMP, latestDauTimestamp)

    /**
     * Each branch writes through androidx edit with its default apply, so the write is
     * asynchronous. A value of any other type, such as Double, matches no branch and is dropped
     * silently.
     */
    fun putValue(key: String, value: Any) {
        // Hyphens become underscores, so "a-b" is stored as "a_b"; none of the keys in the
        // companion object contain hyphens.
        val prefKey = key.replace("-", "_")
        when (value) {
            is Int -> getPrefs().edit {
                putInt(prefKey, value)
            }
            is String -> getPrefs().edit {
                putString(prefKey, value)
            }
            is Long -> getPrefs().edit {
                putLong(prefKey, value)
            }
            is Boolean -> getPrefs().edit {
                putBoolean(prefKey, value)
            }
        }
    }

    /**
     * Write-only like the other counters; the getter throws.
     */
    var adViewCount: Long
        get() = throw RuntimeException("incorrectmethodcall") // we don't need this method, it`s just a stub
        set(adViewCount) = putValue(AD_VIEW_COUNT, adViewCount)

    var adClickCount: Long
        get() = throw RuntimeException("incorrectmethodcall") // we don't need this method, it`s just a stub
        set(adClickCount) = putValue(AD_CLICK_COUNT, adClickCount)

    var customRevenueOccurrences: Long
        get() = throw RuntimeException("incorrectmethodcall") // we don't need this method, it`s just a stub
        set(customRevenueOccurrences) = putValue(CUSTOM_REVENUE_OCCURRENCES, customRevenueOccurrences)

    /**
     * Unlike the counters, this property can be read, and assigning null removes it.
     */
    var advertisingId: String?
        get() = getPrefs().getString(ADVERTISING_ID, null)
        set(advertisingId) {
            getPrefs().edit {
                putString(ADVERTISING_ID, advertisingId)
            }
        }

    /**
     * Stores true under the flag key; this class never reads the flag back.
     */
    fun markCdoClidReceived() = putValue(IS_CDO_CLID_RECEIVED, true)

    private fun encryptionFailureMessage(e: GeneralSecurityException): String {
        return "EncryptedSharedPreferences failed, attempting recovery"
    }

    private fun recoveryFailureMessage(e: Exception): String {
        return "Recovery failed, falling back to unencrypted SharedPreferences"
    }

    /**
     * First tries the encrypted file, with an AES256_GCM master key, SIV-encrypted keys and
     * GCM-encrypted values.
     */
    private fun createPreferences(context: Context): SharedPreferences = try {
        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: GeneralSecurityException) {
        loge { encryptionFailureMessage(e) }
        // Deleting the file drops any stored entries that could not be opened, so values like clid
        // are regenerated or looked up again after recovery.
        context.deleteSharedPreferences(PREFS_NAME)
        try {
            // There is a single retry on the emptied file; any exception it throws, not only
            // GeneralSecurityException, leads to the plain fallback.
            EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e2: Exception) {
            loge { recoveryFailureMessage(e2) }
            // The fallback uses the same file name in private mode, with values stored
            // unencrypted.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    private fun appIdNotFoundMessage(e: PackageManager.NameNotFoundException): String {
        return e.message ?: "appId get: NameNotFoundException"
    }

    private fun appIdNullMessage(e: NullPointerException): String {
        return e.message ?: "appId get: NullPointerException"
    }

    private fun accountIdNotFoundMessage(e: PackageManager.NameNotFoundException): String {
        return e.message ?: "accountId get: NameNotFoundException"
    }

    private fun accountIdNullMessage(e: NullPointerException): String {
        return e.message ?: "accountId get: NullPointerException"
    }

    private companion object {
        /**
         * The same name is shared by the encrypted file, the deletion during recovery and the
         * plain fallback.
         */
        private const val PREFS_NAME = "quick_stats"

        private const val CLIENT_ID = "clid"
        private const val B1_PREFIX = "b1-"
        private const val APP_ID = "apid"
        private const val ACCOUNT_ID = "acid"
        private const val INSTALL_REFERER = "install_referer"
        private const val CLIENT_GAME_ID = "cgid"
        private const val ADVERTISING_ID = "advertising_id"
        private const val AD_VIEW_COUNT = "ad_view_count"
        private const val AD_CLICK_COUNT = "ad_click_count"
        private const val CUSTOM_REVENUE_OCCURRENCES = "custom_revenue_occurences"
        private const val IS_CDO_CLID_RECEIVED = "is_cdo_clid_received"
        private const val LATEST_DAU_TIMESTAMP = "latest_dau_timestamp"
    }
}
