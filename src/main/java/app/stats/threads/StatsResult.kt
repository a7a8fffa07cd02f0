package app.stats.threads

/**
 * A traffic host's answer: the HTTP status, its message and the body (for a config request, the
 * Base64 of the encrypted config).
 */
class StatsResult(val code: Int, val message: String, val encodedConfig: String?) {
    fun isOk(): Boolean = code in 200..299
}
