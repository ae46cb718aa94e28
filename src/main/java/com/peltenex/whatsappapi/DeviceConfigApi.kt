package com.peltenex.whatsappapi

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.provider.Telephony
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object DeviceConfigApi {

    private const val TAG = "DEVICE_CONFIG"
    private const val ENDPOINT = "https://gateway.example/v2/devices/getconfig"

    /**
     * This does blocking network I/O and must run off the main thread. It throws on non-2xx
     * status, I/O failure or an unparsable reply, and never returns a partial config.
     */
    fun fetch(context: Context, device: RegisteredDevice): DeviceConfig {

        val (versionName, versionCode) = appVersionInfo(context)

        val simsJson = collectSimSlotsJson(context)

        val body = JSONObject().apply {
            put("device_id", device.deviceId)
            put("token", device.token)
            put("device_key", device.deviceKey)
            put("pair_code", device.pairCode)
            put("fcm_token", device.fcmToken)

            put("platform", "android")
            put("app_package", context.packageName)
            put("sdk_int", Build.VERSION.SDK_INT)
            put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim())

            put("app_version_name", versionName)
            put("app_version_code", versionCode)

            put("sims", simsJson)

            put("wifi", collectWifiJson(context))
            put("battery", collectBatteryJson(context))
            put("channels", collectChannelsJson(context))
            put("capabilities", collectCapabilitiesJson(context))
            put("access", collectAccessJson(context))
        }

        val url = URL(ENDPOINT)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doInput = true
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }

        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

        // Reading responseCode sends the request and waits for the status, so the body must be
        // fully written before this.
        val httpCode = conn.responseCode
        val ok = httpCode in 200..299
        // errorStream can be null, which orEmpty turns into "". The connection is always
        // disconnected, even if reading fails.
        val responseText = try {
            (if (ok) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.readText()
                .orEmpty()
        } finally {
            conn.disconnect()
        }

        Log.d(TAG, "HTTP=$httpCode resp=$responseText")

        if (!ok) throw RuntimeException("getconfig failed http=$httpCode")

        // An empty or non-object 2xx body throws JSONException here.
        val json = JSONObject(responseText)

        // A present but non-numeric value is not null and reads as 0 through optInt.
        fun optIntOrNull(k: String): Int? =
            if (!json.has(k) || json.isNull(k)) null else json.optInt(k)

        fun optBoolOrNull(k: String): Boolean? =
            if (!json.has(k) || json.isNull(k)) null else json.optBoolean(k)

        // Zero and negative values count as unset here, unlike the int and boolean readers; a
        // missing key reads as -1, so "send_delay_sec": 0 also becomes null.
        fun optLongOrNull(k: String): Long? {
            val v = json.optLong(k, -1L)
            return if (v > 0L) v else null
        }

        return DeviceConfig(
            batchSize = optIntOrNull("batch_size"),
            sendIsRandom = optBoolOrNull("send_is_random"),
            sendFixedSec = optLongOrNull("send_delay_sec"),
            sendMinSec = optLongOrNull("send_min_sec"),
            sendMaxSec = optLongOrNull("send_max_sec"),
            cooldownAfterBatchSec = optLongOrNull("cooldown_after_batch_sec"),
            sleepAfterEmptySec = optLongOrNull("sleep_after_empty_sec"),
        )
    }

    /**
     * Each null means the server left the key out or sent null; a Long null also covers zero and
     * negatives.
     */
    data class DeviceConfig(
        val batchSize: Int?,
        val sendIsRandom: Boolean?,
        val sendFixedSec: Long?,
        val sendMinSec: Long?,
        val sendMaxSec: Long?,
        val cooldownAfterBatchSec: Long?,
        val sleepAfterEmptySec: Long?,
    )

    // =========================================================
    // SIMs
    // =========================================================

    private fun collectSimSlotsJson(context: Context): JSONArray {
        val out = JSONArray()

        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        /**
         * If the count cannot be read, one slot is assumed.
         */
        val phoneCount = try {
            @Suppress("DEPRECATION") tm.phoneCount
        } catch (_: Throwable) {
            1
        }

        val hasReadPhoneState = hasPermission(context, Manifest.permission.READ_PHONE_STATE)
        val hasReadPhoneNumbers = hasPermission(context, Manifest.permission.READ_PHONE_NUMBERS)

        // We try to get subscription info if READ_PHONE_STATE is granted.
        // (We do NOT auto-request permissions here)
        val canReadSubs = hasReadPhoneState

        // Phone number is best-effort.
        val canReadNumber = hasReadPhoneState || hasReadPhoneNumbers

        val subMgr = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

        /**
         * Without READ_PHONE_STATE, or when the lookup throws, all slots are reported as not
         * present.
         */
        val subs: List<SubscriptionInfo> = if (canReadSubs) {
            try {
                subMgr.activeSubscriptionInfoList ?: emptyList()
            } catch (_: SecurityException) {
                emptyList()
            } catch (_: Throwable) {
                emptyList()
            }
        } else emptyList()

        /**
         * A negative slot index marks a subscription with no slot and is dropped. If two
         * subscriptions share a slot, associateBy keeps the last one.
         */
        val subBySlot = subs
            .filter { it.simSlotIndex >= 0 }
            .associateBy { it.simSlotIndex }

        /**
         * Every slot gets an entry, even without a subscription, so the array length always equals
         * phoneCount.
         */
        for (i in 0 until phoneCount) {
            val sub = subBySlot[i]

            out.put(JSONObject().apply {
                put("slot_index", i)

                put("is_present", sub != null)
                // org.json drops a key put with a null value, so an empty slot omits
                // subscription_id, carrier_name, country_iso and is_embedded instead of sending
                // JSON null.
                put("subscription_id", sub?.subscriptionId)
                put("carrier_name", sub?.carrierName?.toString())
                put("country_iso", sub?.countryIso)
                put("is_embedded", sub?.isEmbedded)

                // Permission state
                put("perm_read_phone_state", hasReadPhoneState)
                put("perm_read_phone_numbers", hasReadPhoneNumbers)

                // Phone number (best-effort)
                if (sub != null && canReadNumber) {
                    var phone: String? = null
                    try {
                        val subTm = telephonyManagerForSubscription(context, sub.subscriptionId)
                        // A blank number is treated the same as no number.
                        phone = subTm.line1Number?.takeIf { it.isNotBlank() }
                    } catch (_: SecurityException) {
                        phone = null
                    } catch (_: Throwable) {
                        phone = null
                    }
                    // A null phone removes the key here, while the else branch sends an explicit
                    // JSON null; the server sees the two cases differently.
                    put("phone_number", phone)
                } else {
                    // sub==null OR missing permissions
                    put("phone_number", JSONObject.NULL)
                }
            })
        }

        return out
    }

    private fun telephonyManagerForSubscription(context: Context, subscriptionId: Int): TelephonyManager {
        val base = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return base.createForSubscriptionId(subscriptionId)
    }

    private fun hasPermission(context: Context, perm: String): Boolean {
        return ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
    }

    // =========================================================
    // App version
    // =========================================================

    private fun appVersionInfo(context: Context): Pair<String, Long> {
        val pm = context.packageManager
        val pkg = context.packageName
        // From Tiramisu on, the flags overload is used and the int form is deprecated.
        val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkg, 0)
        }

        val name = pi.versionName ?: "unknown"
        val code = pi.longVersionCode

        return name to code
    }

    // =========================================================
    // Wi-Fi / Battery / Channels / Capabilities / Access
    // =========================================================

    private fun collectWifiJson(context: Context): JSONObject {
        val out = JSONObject()
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetwork
        val caps = cm.getNetworkCapabilities(active)

        // is_connected is true only when the active network is Wi-Fi. has_internet needs both
        // internet and validation, whatever the transport.
        val isWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val hasInternet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

        out.put("is_connected", isWifi)
        out.put("has_internet", hasInternet)
        return out
    }

    private fun collectBatteryJson(context: Context): JSONObject {
        val out = JSONObject()
        // A null receiver only returns the sticky battery intent and registers nothing.
        val i = runCatching {
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()

        if (i == null) {
            out.put("level_percent", JSONObject.NULL)
            out.put("is_charging", JSONObject.NULL)
            out.put("plugged", JSONObject.NULL)
            return out
        }

        val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // The scale > 0 check avoids division by zero; level 45 with scale 50 gives 90. When pct
        // is null the put drops level_percent rather than sending null.
        val pct = if (level >= 0 && scale > 0) (level.toDouble() / scale * 100.0).toInt().coerceIn(0, 100) else null
        out.put("level_percent", pct)

        val status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery counts as charging.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        out.put("is_charging", isCharging)

        val plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        // Only these exact values are named, and any other plug value is reported as "unknown".
        val pluggedText = when (plugged) {
            0 -> "unplugged"
            BatteryManager.BATTERY_PLUGGED_AC -> "ac"
            BatteryManager.BATTERY_PLUGGED_USB -> "usb"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
            else -> "unknown"
        }
        out.put("plugged", pluggedText)

        return out
    }

    private fun collectChannelsJson(context: Context): JSONObject {
        // This reads the current store values once; later changes are not sent.
        val st = ChannelEnableStore.state.value
        val out = JSONObject()

        out.put("sms", JSONObject().apply {
            put("slot_0_enabled", st.smsSlot0)
            put("slot_1_enabled", st.smsSlot1)
        })

        out.put("whatsapp", JSONObject().apply {
            put("personal_enabled", st.waPersonal)
            put("business_enabled", st.waBusiness)
        })

        out.put("rcs", JSONObject().apply {
            put("slot_0_enabled", st.rcsSlot0)
            put("slot_1_enabled", st.rcsSlot1)
        })

        return out
    }

    private fun isPackageInstalled(context: Context, pkg: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun collectCapabilitiesJson(context: Context): JSONObject {
        val out = JSONObject()

        val hasWaPersonal = isPackageInstalled(context, "com.whatsapp")
        val hasWaBusiness = isPackageInstalled(context, "com.whatsapp.w4b")
        val hasGoogleMessages = isPackageInstalled(context, "com.google.android.apps.messaging")

        // A null result removes default_sms_package from the object.
        val defaultSms = runCatching {
            Telephony.Sms.getDefaultSmsPackage(context)
        }.getOrNull()

        out.put("whatsapp", JSONObject().apply {
            put("personal_installed", hasWaPersonal)
            put("business_installed", hasWaBusiness)
        })

        out.put("messages", JSONObject().apply {
            put("google_messages_installed", hasGoogleMessages)
            put("default_sms_package", defaultSms)
        })

        return out
    }

    private fun collectAccessJson(context: Context): JSONObject {
        val st = AppStatusStore.state.value
        val out = JSONObject()

        out.put("wa_notification_listener", st.waListener)
        out.put("wa_accessibility", st.waA11y)
        out.put("messages_accessibility", st.msgA11y)
        out.put("rcs_notification_listener", st.rcsListener)

        return out
    }}
