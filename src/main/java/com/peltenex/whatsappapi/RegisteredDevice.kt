/*
 * Immutable record of a device key, pair code and FCM token, plus the id, connection flag and
 * nullable fields found in RegisterResponse.
 */
package com.peltenex.whatsappapi

data class RegisteredDevice(
    val deviceKey: String,
    val pairCode: String,
    val fcmToken: String,
    val deviceId: Long,
    val connected: Boolean,
    val company: String?,
    val token: String?,
    val hash: String?
)
