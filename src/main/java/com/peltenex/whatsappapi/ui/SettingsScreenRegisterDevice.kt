/*
 * Runs a registration between two status updates, publishing the resulting device or null and then
 * the stored agent config.
 */
package com.peltenex.whatsappapi.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.peltenex.whatsappapi.AgentConfigStore
import com.peltenex.whatsappapi.RegisteredDevice
import com.peltenex.whatsappapi.RegistrationManager

// Forces a fresh registration, shows the outcome and reloads the agent config.
internal suspend fun registerDevice(
    strRegistering: String,
    strError: String,
    strRegistered: String,
    context: Context,
    statusText: MutableState<String>,
    device: MutableState<RegisteredDevice?>,
    agentCfg: MutableState<AgentConfigStore.AgentConfig?>
) {
    statusText.value = strRegistering
    // Any exception becomes null, which clears the shown device and selects the error text.
    val d = runCatching { RegistrationManager.ensureRegistered(context, true) }.getOrNull()
    device.value = d
    // On success the connected flag is appended, giving for example "<strRegistered>
    // (connected=true)".
    statusText.value = if (d == null) strError else "$strRegistered (connected=${d.connected})"
    agentCfg.value = AgentConfigStore.get(context)
}
