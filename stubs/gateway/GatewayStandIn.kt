// Stand-in for the messaging gateway server (not available here): a small in-memory HTTPS server
// on 127.0.0.1:443 for tests and the start. The app keeps its https://gateway.example URLs; the test
// JVM maps that host to this machine and trusts this server's certificate (see pom.xml).
package gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object GatewayStandIn {

    private class Device(val id: Long, val token: String, var config: JSONObject = JSONObject(), var lastReport: JSONObject? = null)
    private class Task(val id: String, val deviceId: Long, val json: JSONObject, var state: String = "queued")

    private val devices = LinkedHashMap<String, Device>() // by device_key
    private val tasks = LinkedHashMap<String, Task>()
    private val media = HashMap<String, ByteArray>()
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("gateway.keyStore")).use { load(it, pass) }
        }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, pass) }
        // Inside Robolectric, Conscrypt is the provider that works for TLS.
        val ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider()).apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { handle(it) }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Forgets every device, task and media file. */
    @Synchronized
    fun reset() {
        devices.clear(); tasks.clear(); media.clear()
    }

    @Synchronized
    fun deviceIds(): List<Long> = devices.values.map { it.id }

    @Synchronized
    fun setConfig(deviceId: Long, config: JSONObject) {
        deviceById(deviceId)!!.config = config
    }

    @Synchronized
    fun lastReport(deviceId: Long): JSONObject? = deviceById(deviceId)?.lastReport

    /** Queues a task for the device and returns its id. */
    @Synchronized
    fun queue(deviceId: Long, channel: String, toPhone: String, text: String, mediaUrl: String? = null, simSlot: Int? = null): String {
        val id = (tasks.size + 1).toString()
        val json = JSONObject().put("id", id).put("channel", channel).put("to_phone", toPhone).put("text", text)
            .put("media_url", mediaUrl ?: JSONObject.NULL).put("sim_slot", simSlot ?: JSONObject.NULL)
        tasks[id] = Task(id, deviceId, json)
        return id
    }

    /** queued, sent or done; null for an unknown id. */
    @Synchronized
    fun taskState(id: String): String? = tasks[id]?.state

    /** Serves the bytes under https://gateway.example/media/<name>. */
    @Synchronized
    fun putMedia(name: String, bytes: ByteArray) {
        media[name] = bytes
    }

    private fun deviceById(id: Long) = devices.values.firstOrNull { it.id == id }

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            synchronized(this) { route(ex) }
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.toString()).toString().toByteArray()
        }
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun route(ex: HttpExchange): Pair<Int, ByteArray> {
        val path = ex.requestURI.path
        if (ex.requestMethod == "GET" && path.startsWith("/media/")) {
            return media[path.removePrefix("/media/")]?.let { 200 to it } ?: (404 to ByteArray(0))
        }
        val req = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        if (path == "/v2/devices/register") {
            val key = req.getString("device_key")
            val d = devices.getOrPut(key) { Device(devices.size + 1L, UUID.randomUUID().toString()) }
            return 200 to JSONObject().put("ok", true).put("device_id", d.id).put("connected", true)
                .put("company", JSONObject.NULL).put("token", d.token).put("hash", key.hashCode().toString(16))
                .toString().toByteArray()
        }
        val device = deviceById(req.optLong("device_id"))?.takeIf { it.token == req.optString("token") }
            ?: return 401 to "{\"error\":\"unauthorized\"}".toByteArray()
        val reply = when (path) {
            "/v2/devices/getconfig" -> {
                device.lastReport = req
                device.config
            }
            "/v2/outgoing/batch" -> {
                val batch = tasks.values.filter { it.deviceId == device.id && it.state == "queued" }.take(req.getInt("limit"))
                batch.forEach { it.state = "sent" }
                JSONObject().put("tasks", JSONArray(batch.map { it.json }))
            }
            "/v2/outgoing/done" -> {
                val t = tasks[req.getString("id")]?.takeIf { it.deviceId == device.id } ?: return 404 to "{}".toByteArray()
                t.state = "done"
                JSONObject().put("ok", true)
            }
            else -> return 404 to "{}".toByteArray()
        }
        return 200 to reply.toString().toByteArray()
    }
}
