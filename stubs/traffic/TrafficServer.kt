/*
 * Stand-in for the SDK's traffic server (config and stats), for the tests and the example host.
 * It listens on 127.0.0.1 on a free port and points threads.ConfigRequest at itself through the
 * pelririx.traffic.host system property. Requests are decrypted and gunzipped with the SDK's own
 * scheme and key (EncryptionUtils, in this process); config answers are built per client and sent
 * back gzipped and encrypted the same way, as Base64 of IV + ciphertext.
 */
package stubs.traffic

import com.pelririx.android.stats.StatsUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import threads.ConfigRequest
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class TrafficServer(
    private val logBatch: Int = 25,
    private val configInterval: Int = 12,
    private val statsInterval: Int = 6
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val cgids = ConcurrentHashMap<String, String>()
    val configRequests = CopyOnWriteArrayList<JSONObject>()
    val receivedEvents = CopyOnWriteArrayList<JSONObject>()

    /** When not 0, every request is answered with this status and nothing is recorded. */
    @Volatile
    var failWith = 0

    init {
        server.createContext("/config") { exchange -> handle(exchange) { config(it) } }
        server.createContext("/stats") { exchange -> handle(exchange) { stats(it) } }
        server.start()
        System.setProperty(ConfigRequest.HOST_PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    fun cgidOf(clid: String): String? = cgids[clid]

    private fun config(payload: JSONObject): Pair<Int, String> {
        val clid = payload.optString("clid")
        if (listOf("clid", "acid", "apid").any { payload.optString(it).isBlank() }) return 400 to "missing ids"
        configRequests += payload
        val config = JSONObject()
            .put("cgid", cgids.getOrPut(clid) { "cg-" + UUID.randomUUID() })
            .put("log_batch", logBatch)
            .put("config_request_interval", configInterval)
            .put("stats_request_interval", statsInterval)
        return 200 to encrypt(config.toString())
    }

    private fun stats(payload: JSONObject): Pair<Int, String> {
        if (payload.optString("clid").isBlank()) return 400 to "missing clid"
        val events = payload.getJSONArray("events")
        for (i in 0 until events.length()) receivedEvents += events.getJSONObject(i)
        return 200 to "ok"
    }

    private fun handle(exchange: HttpExchange, answer: (JSONObject) -> Pair<Int, String>) {
        val (code, body) = try {
            if (failWith != 0) failWith to "failing on purpose" else answer(decrypt(exchange.requestBody.readBytes().decodeToString()))
        } catch (e: Exception) {
            400 to "unreadable request: $e"
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The form d=<cipher>&i=<iv> that StatsUtils.encryptAndCompress makes, as raw bytes. */
    private fun fields(form: String): Map<String, ByteArray> = form.split("&").associate {
        val (name, value) = it.split("=", limit = 2)
        name to Base64.getMimeDecoder().decode(URLDecoder.decode(value, "UTF-8"))
    }

    private fun decrypt(form: String): JSONObject {
        val fields = fields(form)
        val plain = StatsUtils.decryptAES(fields.getValue("i") + fields.getValue("d")) ?: error("no cipher text")
        return JSONObject(StatsUtils.decompressWithGZip(plain).decodeToString())
    }

    /** Gzipped and encrypted by the SDK's own scheme, sent as Base64 of IV + ciphertext. */
    private fun encrypt(text: String): String {
        val fields = fields(StatsUtils.encryptAndCompress(text))
        return Base64.getEncoder().encodeToString(fields.getValue("i") + fields.getValue("d"))
    }

    override fun close() {
        System.clearProperty(ConfigRequest.HOST_PROPERTY)
        server.stop(0)
    }
}
