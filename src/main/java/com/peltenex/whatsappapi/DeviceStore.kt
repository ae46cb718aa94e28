/*
 * Saves and loads the RegisteredDevice fields, one key each, in a private SharedPreferences file.
 * A stored device key is what marks the device as registered.
 */
package com.peltenex.whatsappapi

import android.content.Context

/** The registered device record, kept in SharedPreferences. */
object DeviceStore {

    private const val PREFS = "device_store"

    fun load(context: Context): RegisteredDevice? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With no stored device key, the device counts as unregistered. The other fields fall back
        // to empty strings, 0 and false.
        val deviceKey = p.getString("device_key", null) ?: return null
        return RegisteredDevice(
            deviceKey = deviceKey,
            pairCode = p.getString("pair_code", "") ?: "",
            fcmToken = p.getString("fcm_token", "") ?: "",
            deviceId = p.getLong("device_id", 0L),
            connected = p.getBoolean("connected", false),
            company = p.getString("company", null),
            token = p.getString("token", null),
            hash = p.getString("hash", null)
        )
    }

    /**
     * Writes every field in one editor, so apply commits them together. A null company, token or
     * hash removes that key, and load then reads it back as null.
     */
    fun save(context: Context, d: RegisteredDevice) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("device_key", d.deviceKey)
            .putString("pair_code", d.pairCode)
            .putString("fcm_token", d.fcmToken)
            .putLong("device_id", d.deviceId)
            .putBoolean("connected", d.connected)
            .putString("company", d.company)
            .putString("token", d.token)
            .putString("hash", d.hash)
            .apply()
    }

    /**
     * Also removes device_key, so load returns null afterwards.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
