package threads

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import json.Json
import org.json.JSONObject

/**
 * What is being sent now, and the payload of a config request.
 */
object DispatchState {
    @Volatile
    var statsInProgress = false

    @Volatile
    var configInProgress = false

    /**
     * The client's ids, with the given ones in place of the stored ones, and the device and app.
     */
    fun buildConfigPayload(
        context: Context,
        referral: String?,
        advertisementId: String?,
        acId: String?,
        apId: String?
    ): JSONObject {
        val prefs = StatsUtils.prefs(context)
        return Json {
            "clid" put prefs.clientId
            "acid" put (acId ?: prefs.accountId)
            "apid" put (apId ?: prefs.appId)
            "cgid" put prefs.cgid
            "referrer" put (referral ?: prefs.installReferer)
            "advertising_id" put (advertisementId ?: prefs.advertisingId)
            "package" put StatsUtils.getApplicationId(context)
            "version_name" put StatsUtils.getVersionName(context)
            "version_code" put StatsUtils.getVersionCode(context)
            "os_version" put StatsUtils.getAndroidVersion()
            "device" put StatsUtils.getAndroidModelManufacturer()
            "mcc" put StatsUtils.getMcc(context)
            "mnc" put StatsUtils.getMnc(context)
        }
    }
}
