/*
 * Shows a status screen that mirrors several app-wide stores and lets the user switch the feature
 * and the log view on or off. Five StateFlows are collected as Compose state, so any emission
 * recomposes the screen. The health store is refreshed on every lifecycle resume and on a button
 * tap. A local clock ticks once a second so the polling countdown redraws even when no store
 * changes.
 */
package com.peltenex.whatsappapi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.peltenex.whatsappapi.AgentStatusStore
import com.peltenex.whatsappapi.AppEnableStore
import com.peltenex.whatsappapi.AppLogStore
import com.peltenex.whatsappapi.AppStatusStore
import com.peltenex.whatsappapi.LogUiStore
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HomeScreen() {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val agent by AgentStatusStore.state.collectAsState()
    val logs by AppLogStore.entries.collectAsState()
    val health by AppStatusStore.state.collectAsState()
    val isShowLogs by LogUiStore.showLogs.collectAsState()
    val isEnabled by AppEnableStore.enabled.collectAsState()

    // Jedes Mal beim Screen-Wechsel (Resume) → refresh
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                AppStatusStore.refresh(ctx)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the screen leaves composition stops resume events from
        // refreshing after the screen is gone.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // tick for countdown
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Runs once for the composition's lifetime, and leaving composition cancels the endless loop
    // at its delay.
    LaunchedEffect(Unit) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }

    // Remembered so one formatter serves every recomposition. It formats both the last poll time
    // and each log timestamp.
    val df = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }

    // A null poll time shows a dash instead of a time.
    val lastPollText = agent.lastPollAtMs?.let { df.format(Date(it)) } ?: "—"
    val countdown = if (agent.status == AgentStatusStore.Status.POLLING) {
        // Integer division drops partial seconds, so 125400 ms becomes 125 s and then "02:05".
        val totalSec = (agent.remainingMs(now) / 1000).toInt()
        // Minutes are not capped at 59, so 3700 s gives "61:40".
        String.format("%02d:%02d", totalSec / 60, totalSec % 60)
    } else "—"

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Column {
                // Hauptstatus
                Text("Hauptstatus")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (isEnabled) "Funktion: Aktiv" else "Funktion: Inaktiv")
                    Spacer(Modifier.weight(1f))
                    // The switch shows only what the store emits, so the toggle moves once
                    // AppEnableStore.enabled changes.
                    Switch(checked = isEnabled, onCheckedChange = { AppEnableStore.setEnabled(ctx, it) })
                }
            }
        }
        item {
            Column {
                // Ziel- und Agentenstatus
                Text("Zielstatus")
                Text("Health: ${health.ui}")
                Text("Status: ${agent.lastReason} (${agent.status.name})")

                // Countdown und letzter Poll
                Text("Letzter Poll: $lastPollText")
                Text("Countdown: $countdown")
                // Triggers the same refresh as the resume observer does.
                Button(onClick = { AppStatusStore.refresh(ctx) }) {
                    Text("Aktualisieren")
                }
            }
        }
        item {
            ElevatedCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Loganzeige aktiv")
                    Spacer(Modifier.weight(1f))
                    Switch(checked = isShowLogs, onCheckedChange = { LogUiStore.setShowLogs(it) })
                }
            }
        }
        // Log rows are added to the list only while the toggle is on. When it is off, no log
        // entries are composed at all.
        if (isShowLogs) {
            items(logs) { e ->
                Row(Modifier.padding(vertical = 4.dp)) {
                    // The minimum widths keep the time and level columns lined up across rows of
                    // differing text length.
                    Text(df.format(Date(e.ts)), modifier = Modifier.widthIn(min = 100.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(e.level.name, modifier = Modifier.widthIn(min = 56.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(e.message)
                }
            }
        }
        item {
            Spacer(modifier = Modifier.fillMaxSize())
        }
    }
}
