/*
 * Loads the stored device record and agent config once, builds a send-delay label and resolves the
 * strings. It then hands shared state holders to SettingsScreenColumnContent, which draws the
 * column body, and shows a status text below it.
 */
package com.peltenex.whatsappapi.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.peltenex.whatsappapi.AgentConfigStore
import com.peltenex.whatsappapi.DeviceStore
import com.peltenex.whatsappapi.R
import com.peltenex.whatsappapi.RegisteredDevice

/** Registration and agent config: loads the stored values and hands them to the column content. */
@Composable
fun SettingsScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val device = remember { mutableStateOf<RegisteredDevice?>(null) }
    val agentCfg = remember { mutableStateOf<AgentConfigStore.AgentConfig?>(null) }
    val statusText = remember { mutableStateOf("") }
    val configStatus = remember { mutableStateOf("—") }

    // Runs once when the screen enters composition. Until it finishes, both values are null and
    // the delay shows a dash.
    LaunchedEffect(Unit) {
        device.value = DeviceStore.load(ctx)
        agentCfg.value = AgentConfigStore.get(ctx)
    }

    val cfg = agentCfg.value
    // A random delay of 3 to 8 shows "3-8s", and a fixed delay of 5 shows "5s".
    val sendDelayText = when {
        cfg == null -> "—"
        cfg.sendIsRandom -> "${cfg.sendMinSec}-${cfg.sendMaxSec}s"
        else -> "${cfg.sendFixedSec}s"
    }
    // Strings are resolved here because stringResource can only be called during composition.
    // device, configStatus, statusText and agentCfg are passed as MutableState, so changes made by
    // the content recompose this screen.
    val content = SettingsScreenColumnContent(
        sendDelayText = sendDelayText,
        cfg = cfg,
        scope = scope,
        context = ctx,
        strCleared = stringResource(R.string.status_cleared),
        device = device,
        configStatus = configStatus,
        strRegistering = stringResource(R.string.registering),
        strError = stringResource(R.string.status_error),
        strRegistered = stringResource(R.string.status_registered),
        strRequesting = stringResource(R.string.requesting),
        strConfigErr = stringResource(R.string.status_error),
        statusText = statusText,
        agentCfg = agentCfg,
        strConfigOk = stringResource(R.string.perm_ok),
    )

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // Calls the content's invoke with content as the receiver, inside this scrollable Column.
        with(content) { invoke() }
        // The status line appears only after something has set statusText.
        if (statusText.value.isNotEmpty()) Text(statusText.value, modifier = Modifier.padding(top = 12.dp))
    }
}
