/*
 * Updates a status state around a config refresh and republishes the stored agent config
 * afterwards.
 */
package com.peltenex.whatsappapi.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.peltenex.whatsappapi.AgentConfigStore
import com.peltenex.whatsappapi.DeviceConfigManager

// Requests the device config from the server, then reloads the stored agent config.
internal suspend fun refreshAgentConfig(
    strRequesting: String,
    context: Context,
    strConfigOk: String,
    strConfigErr: String,
    configStatus: MutableState<String>,
    agentCfg: MutableState<AgentConfigStore.AgentConfig?>
) {
    configStatus.value = strRequesting
    // Exceptions are swallowed; they only select the error status below.
    val ok = runCatching { DeviceConfigManager.refresh(context) }.isSuccess
    // Reloaded even after a failed refresh, so the last stored config is still shown.
    agentCfg.value = AgentConfigStore.get(context)
    configStatus.value = if (ok) strConfigOk else strConfigErr
}
