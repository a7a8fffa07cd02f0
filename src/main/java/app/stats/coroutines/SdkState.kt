package app.stats.coroutines

/**
 * NOT_INITIALISED until initialise is called, INITIALISING while the preferences load, then
 * INITIALISED.
 */
enum class SdkState {
    NOT_INITIALISED,
    INITIALISING,
    INITIALISED
}
