/*
 * Clears the stored registration and then resets the screen's device and status states to match.
 */
package com.peltenex.whatsappapi.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.peltenex.whatsappapi.RegisteredDevice
import com.peltenex.whatsappapi.RegistrationManager

internal suspend fun clearRegistration(
    context: Context,
    strCleared: String,
    device: MutableState<RegisteredDevice?>,
    statusText: MutableState<String>
) {
    // Not wrapped in runCatching, so a throw here leaves both states untouched.
    RegistrationManager.clear(context)
    device.value = null
    statusText.value = strCleared
}
