/*
 * Runs the exchange synchronously on the caller's thread. An IOException from connecting, writing
 * or reading goes to onError; otherwise onResult gets the code, the message and the body, after
 * the connection is closed.
 */
package threads

import app.stats.threads.ResultCallback
import app.stats.threads.StatsResult
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * A form-encoded POST of body to uri, answered on the calling thread. The system property
 * pelririx.traffic.host (e.g. http://127.0.0.1:8080) replaces the scheme and host of uri.
 */
class ConfigRequest {
    var uri: String = ""
    private var body: String = ""

    fun setBody(body: String): ConfigRequest {
        this.body = body
        return this
    }

    fun send(callback: ResultCallback) {
        val host = System.getProperty(HOST_PROPERTY)
        val target = if (host.isNullOrBlank()) uri else uri.replaceFirst(Regex("^[a-z]+://[^/]+"), host)
        val result = try {
            val connection = URL(target).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Kotlin's toByteArray encodes the body as UTF-8.
                connection.outputStream.use { it.write(body.toByteArray()) }
                val code = connection.responseCode
                // From 400 up, the body is read from the error stream, which can be null, and that
                // leaves encodedConfig null.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                StatsResult(code, connection.responseMessage.orEmpty(), stream?.bufferedReader()?.use { it.readText() })
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            // Returning here keeps onResult from also running.
            callback.onError(e)
            return
        }
        callback.onResult(result)
    }

    companion object {
        const val HOST_PROPERTY = "pelririx.traffic.host"
        private const val TIMEOUT_MILLIS = 15_000
    }
}
