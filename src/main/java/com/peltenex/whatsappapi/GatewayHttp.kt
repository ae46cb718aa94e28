/*
 * Sends a JSON object as a POST body to a path under BASE and parses the reply as a JSON object.
 * Callers build the bodies and read the fields themselves.
 */
package com.peltenex.whatsappapi

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** JSON over HTTPS POST to the gateway; blocking, so it runs off the main thread. */
internal object GatewayHttp {

    const val BASE = "https://gateway.example"

    /** Throws on a non-2xx status, an I/O failure or a reply that is not a JSON object. */
    fun postJson(path: String, body: JSONObject): JSONObject {
        val conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            // The body is written before responseCode is read, and responseCode waits for the
            // reply within the 10-second timeouts.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val httpCode = conn.responseCode
            if (httpCode !in 200..299) throw RuntimeException("$path failed http=$httpCode")
            return JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).readText())
        } finally {
            // Runs both on success and on every throw, releasing the connection.
            conn.disconnect()
        }
    }
}
