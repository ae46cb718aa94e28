/*
 * Creates a random device key once and keeps it in SharedPreferences. It also derives a six-digit
 * pairing code from that key, the same code every time.
 */
package com.peltenex.whatsappapi

import android.content.Context
import java.security.MessageDigest
import java.util.UUID

/** The device's own key (random once, then kept) and the pairing code derived from it. */
object DeviceIdentity {

    private const val PREFS = "device_identity"
    private const val K_DEVICE_KEY = "device_key"

    fun getOrCreateDeviceKey(context: Context): String {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        p.getString(K_DEVICE_KEY, null)?.let { return it }
        // The key is a UUID with the dashes removed, so it is 32 hex characters. Later calls
        // return the stored key instead of making a new one.
        val key = UUID.randomUUID().toString().replace("-", "")
        p.edit().putString(K_DEVICE_KEY, key).apply()
        return key
    }

    /** Six digits from the key's SHA-256, so the same key always gives the same code. */
    fun pairCode(deviceKey: String): String {
        val h = MessageDigest.getInstance("SHA-256").digest(deviceKey.toByteArray(Charsets.UTF_8))
        // The first three hash bytes form a number from 0 to 16777215. For example, bytes 0x12,
        // 0x34, 0x56 give 1193046, and the modulo turns that into "193046". A result of 42 is
        // padded to "000042".
        val n = ((h[0].toInt() and 0xff) shl 16) or ((h[1].toInt() and 0xff) shl 8) or (h[2].toInt() and 0xff)
        return "%06d".format(n % 1_000_000)
    }
}
