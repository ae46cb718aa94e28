package com.peltenex.whatsappapi

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Small helper to make registration consistent across activities/services.
 */
object RegistrationManager {

    /**
     * Ensures device is registered and cached in DeviceStore.
     * If already registered and not forced, returns cached record immediately.
     *
     * @param force if true, always call DeviceRegistrar.register()
     * @return RegisteredDevice on success, null on failure
     */
    suspend fun ensureRegistered(context: Context, force: Boolean = false): RegisteredDevice? {
        // 1) Try cached registration first (fast path)
        if (!force) {
            // A cached record counts only when its backend token is non-blank; a record saved
            // without one falls through and registers again.
            DeviceStore.load(context)?.let { cached ->
                if (!cached.token.isNullOrBlank()) {
                    return cached
                }
            }
        }

        // 2) Ensure FCM token is available; a failed fetch means a failed registration (null)
        val fcmToken = try {
            FirebaseMessaging.getInstance().token.await()
        } catch (e: Exception) {
            Log.e("FCM", "token fetch failed: ${e.message}")
            return null
        }
        // The token is stored before the backend call, so it is kept even when registration then
        // fails.
        FcmTokenStore.set(fcmToken)

        // 3) Call backend registration from IO thread
        val resp = withContext(Dispatchers.IO) {
            DeviceRegistrar.register(context, fcmToken)
        }

        // On failure nothing is saved, and any earlier cached record stays as it was.
        if (!resp.ok) {
            // registration failed
            return null
        }

        // 4) Build and save local record (map Register response to RegisteredDevice)
        val deviceKey = DeviceIdentity.getOrCreateDeviceKey(context)
        val pairCode = DeviceIdentity.pairCode(deviceKey)
        val record = RegisteredDevice(
            deviceKey = deviceKey,
            pairCode = pairCode,
            fcmToken = fcmToken,
            deviceId = resp.deviceId,
            connected = resp.connected,
            company = resp.company,
            token = resp.token,
            hash = resp.hash
        )
        // The record is saved before the config refresh, so a refresh failure never loses the
        // registration.
        DeviceStore.save(context, record)

        // 5) Best-effort refresh device config (don't crash on failure)
        try {
            DeviceConfigManager.refresh(context)
        } catch (_: Throwable) { /* swallow - non-fatal */ }

        return record
    }

    /**
     * Optional helper to clear cached registration.
     */
    suspend fun clear(context: Context) {
        DeviceStore.clear(context)
    }
    /**
     * Ensure FCM token exists in local storage. If missing, fetch a new one.
     *
     * @return token string or null if can't obtain
     */
    private suspend fun getOrFetchFcmToken(context: Context): String? {

        // 1) try local stored value first
        DeviceStore.load(context)?.fcmToken?.let { if (it.isNotBlank()) return it }

        // 2) fetch fresh token from FirebaseMessaging
        return try {
            // A failed task makes await throw, which is caught below and turned into null.
            val token = FirebaseMessaging.getInstance().token.await()
            FcmTokenStore.set(token)

            token
        } catch (e: Exception) {
            Log.e("FCM", "token fetch failed: ${e.message}")
            null
        }
    }
}
