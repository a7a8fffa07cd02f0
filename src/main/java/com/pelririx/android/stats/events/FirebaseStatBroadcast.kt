/*
 * Holds fixed event-name strings for config requests, referral connection outcomes, values taken
 * from scheduled config, and failures. They are plain vals rather than const, so each one is read
 * through a getter on the object.
 */
package com.pelririx.android.stats.events

object FirebaseStatBroadcast {
    val EVENT_FIRST_CONFIG_REQUESTED = "first_config_requested"
    val EVENT_FIRST_CONFIG_RECEIVED = "first_config_received"
    val EVENT_CONFIG_DECRYPT_FAILED = "config_decrypt_error"
    val EVENT_REFERRAL_DISCONNECTED = "event_referral_disconnected"
    val EVENT_REFERRAL_SERVICE_UNAVAILABLE = "event_referral_service_unavailable"
    val EVENT_REFERRAL_FEATURE_NOT_SUPPORTED = "event_referral_feature_not_supported"
    val EVENT_REFERRAL_DEAD_OBJECT_CAUGHT = "event_referral_dead_object_caught"
    val EVENT_REFERRAL_FROM_SCHEDULED_CONFIG = "event_referral_from_scheduled_config"
    val EVENT_AVDID_FROM_SCHEDULED_CONFIG = "event_avdid_from_scheduled_config"
    val EVENT_DAU_CAUGHT = "event_dau_caught"


    private val ACTION = "custom_firebase_event"
    /**
     * The failure keys use the same event_ prefix as the referral keys, while the config keys
     * above have no prefix.
     */
    val EVENT_HTTP_FAILURE = "event_http_failure"
    val EVENT_INITIAL_CONFIG_REQUEST_FAILURE =
        "event_initial_config_request_failure"

    val EVENT_FAILED_PARSING = "event_failed_parsing"
}
