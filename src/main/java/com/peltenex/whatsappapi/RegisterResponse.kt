/*
 * Immutable value with a success flag, device id, connection flag and nullable company, token and
 * hash.
 */
package com.peltenex.whatsappapi

data class RegisterResponse(
    val ok: Boolean,
    val deviceId: Long,
    val connected: Boolean,
    val company: String?,
    val token: String?,
    val hash: String?
)
