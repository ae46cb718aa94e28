/*
 * Posts the device key, its pairing code, the push token and model details to the register
 * endpoint. It maps the JSON reply into a RegisterResponse.
 */
package com.peltenex.whatsappapi

import android.content.Context
import android.os.Build
import org.json.JSONObject

/** Registers this device with the gateway under its device key. */
object DeviceRegistrar {

    fun register(context: Context, fcmToken: String): RegisterResponse {
        val deviceKey = DeviceIdentity.getOrCreateDeviceKey(context)
        val body = JSONObject().apply {
            put("device_key", deviceKey)
            put("pair_code", DeviceIdentity.pairCode(deviceKey))
            put("fcm_token", fcmToken)
            put("platform", "android")
            // Trimmed so that an empty manufacturer or model leaves no stray space.
            put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim())
            put("app_package", context.packageName)
        }
        val json = GatewayHttp.postJson("/v2/devices/register", body)
        // isNull is true both for a missing key and for a JSON null. Either case gives null
        // instead of the text "null", and ok and deviceId fall back to false and 0.
        fun optStringOrNull(k: String): String? = if (json.isNull(k)) null else json.optString(k)
        return RegisterResponse(
            ok = json.optBoolean("ok", false),
            deviceId = json.optLong("device_id", 0L),
            connected = json.optBoolean("connected", false),
            company = optStringOrNull("company"),
            token = optStringOrNull("token"),
            hash = optStringOrNull("hash")
        )
    }
}
