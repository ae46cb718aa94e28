/*
 * Renders the device part of a settings column: a registration status pill, details of the
 * registered device, the agent's timing and batch settings, and three action buttons. Device and
 * config status are read from MutableState, so changes to them recompose this content, while cfg
 * and sendDelayText are plain values fixed when the instance is built. Each button launches a
 * suspend call in the supplied scope, passing the shared states along with strings resolved in
 * advance, since stringResource works only during composition and not inside a coroutine.
 */
package com.peltenex.whatsappapi.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peltenex.whatsappapi.AgentConfigStore
import com.peltenex.whatsappapi.R
import com.peltenex.whatsappapi.RegisteredDevice
import com.peltenex.whatsappapi.ui.theme.TextMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SettingsScreenColumnContent(
    private val sendDelayText: String,
    private val cfg: AgentConfigStore.AgentConfig?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val strCleared: String,
    private val device: MutableState<RegisteredDevice?>,
    private val configStatus: MutableState<String>,
    private val strRegistering: String,
    private val strError: String,
    private val strRegistered: String,
    private val strRequesting: String,
    private val strConfigErr: String,
    private val statusText: MutableState<String>,
    private val agentCfg: MutableState<AgentConfigStore.AgentConfig?>,
    private val strConfigOk: String,
) {
    /**
     * Declared as a ColumnScope extension so that a caller inside a Column can invoke the instance
     * directly and have its items stacked in that column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        SectionLabel(stringResource(R.string.section_device))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.label_status),
                color = TextMuted,
                fontFamily = FontFamily.Monospace,
                fontSize = 11.sp,
            )
            // Registration is judged only by whether a device is held, so a device with connected
            // false still shows as registered.
            val registered = device.value != null
            StatusPill(
                stringResource(if (registered) R.string.status_registered else R.string.status_not_registered),
                if (registered) PillStyle.SUCCESS else PillStyle.ERROR,
            )
        }

        device.value?.let { d ->
            InfoRow("device_key", "${d.deviceKey.take(12)}...")
            InfoRow("pair_code", d.pairCode)
            InfoRow("device_id", d.deviceId.toString())
            InfoRow("connected", d.connected.toString())
            InfoRow("company", d.company ?: "—")
            // A missing token shows a dash, while a present one is cut to 12 characters with an
            // ellipsis added.
            InfoRow("token", d.token?.take(12)?.let { "$it..." } ?: "—")
        }

        InfoRow("send_delay", sendDelayText)
        // When no config has been loaded, the store's defaults are shown.
        InfoRow("cooldown_after_batch", "${cfg?.cooldownAfterBatchSec ?: AgentConfigStore.DEFAULT_COOLDOWN_SEC}s")
        InfoRow("sleep_after_empty", "${cfg?.sleepAfterEmptySec ?: AgentConfigStore.DEFAULT_SLEEP_AFTER_EMPTY_SEC}s")
        InfoRow("batch_size", (cfg?.batchSize ?: AgentConfigStore.DEFAULT_BATCH_SIZE).toString())
        // Read from state, so this row updates once the config refresh writes a new status.
        InfoRow("config", configStatus.value)

        Spacer(Modifier.height(14.dp))

        Row(
            Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons get weight 1f, so they split the row width equally after the 8dp gap.
            PrimaryButton(
                stringResource(R.string.btn_register),
                modifier = Modifier.weight(1f),
                onClick = {
                    scope.launch {
                        // Receives the status, device and config states so the call can report its
                        // progress and results back into the screen.
                        registerDevice(
                            strRegistering,
                            strError,
                            strRegistered,
                            context,
                            statusText,
                            device,
                            agentCfg,
                        )
                    }
                },
            )
            GhostButton(
                stringResource(R.string.btn_config),
                modifier = Modifier.weight(1f),
                onClick = {
                    scope.launch {
                        // Only configStatus and agentCfg are passed here, not the device or the
                        // general status text.
                        refreshAgentConfig(
                            strRequesting,
                            context,
                            strConfigOk,
                            strConfigErr,
                            configStatus,
                            agentCfg,
                        )
                    }
                },
            )
        }
        Spacer(Modifier.height(8.dp))
        // Placed outside the button row, so it spans its own line below the two weighted buttons.
        DangerButton(
            stringResource(R.string.btn_clear_device),
            onClick = {
                scope.launch { clearRegistration(context, strCleared, device, statusText) }
            },
        )

    }
}
