/*
 * Runs a foreground service that polls a gateway for outgoing message tasks in batches, sends each
 * one by RCS, SMS or WhatsApp, and reports each sent task back. Every start intent moves the
 * shared deadline to fifteen minutes from now. Only the first intent while no loop is running
 * launches the polling coroutine, and the static running flag enforces this. The loop ends when
 * the window passes, the app is disabled, device credentials are missing, or the queue stays empty
 * too long. Its finally block then clears the flag, marks the status as sleeping and stops the
 * service.
 */
package com.peltenex.whatsappapi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AgentPollService : Service() {

    companion object {
        private const val CH_ID = "agent_channel"
        private const val NOTIF_ID = 1001

        /**
         * Each wake sets deadlineMs to the current time plus this fifteen-minute window.
         */
        private const val WINDOW_MS = 15 * 60 * 1000L
        /**
         * Kept in the companion so it is shared by every instance in the process; it is true while
         * a poll loop coroutine exists.
         */
        private val running = AtomicBoolean(false)
        const val ACTION_STOP = "com.peltenex.whatsappapi.AGENT_STOP"
    }

    /**
     * SupervisorJob stops a failing child from cancelling the scope, and the IO dispatcher suits
     * the network and storage calls; onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loopJob: Job? = null

    /**
     * Volatile because onStartCommand writes it on the main thread while the loop reads it on an
     * IO thread.
     */
    @Volatile private var deadlineMs: Long = 0L

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIF_ID, buildNotification("Agent active"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The disabled check runs before the stop action, so a disabled app stops here without
        // cancelling loopJob directly; onDestroy cancels it instead.
        if (!AppEnableStore.isEnabled(applicationContext)) {
            AppLogStore.d(applicationContext, "AGENT", "Blocked: app disabled")
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_STOP) {
            Log.d("AGENT", "Stop requested")
            loopJob?.cancel()
            AgentStatusStore.setSleeping()
            stopSelf()
            return START_NOT_STICKY
        }

        val reason = intent?.getStringExtra("reason") ?: "unknown"
        Log.d("AGENT", "Wake reason=$reason")

        // refresh window on every wake
        deadlineMs = System.currentTimeMillis() + WINDOW_MS
        AgentStatusStore.setPolling(reason, deadlineMs)

        // A second wake during an active loop skips the launch and only resets deadlineMs to now
        // plus 15 minutes, which the loop sees at its next check.
        if (running.compareAndSet(false, true)) {
            loopJob = scope.launch {
                try {
                    pollLoop()
                } finally {
                    running.set(false)
                    AgentStatusStore.setSleeping()
                    stopSelf()
                }
            }
        }

        // A service restarted after START_STICKY receives a null intent, which logs the reason as
        // unknown.
        return START_STICKY
    }

    private suspend fun pollLoop() {
        // a failed config refresh does not prevent polling
        runCatching { DeviceConfigManager.refresh(applicationContext) }

        // Holds the time of the first empty fetch in the current run of empty fetches, and is
        // reset to null once a batch has tasks.
        var emptySinceMs: Long? = null

        // The deadline is reread on every iteration, so wakes during the loop extend it; the
        // config is likewise reread below.
        while (System.currentTimeMillis() < deadlineMs) {
            if (!AppEnableStore.isEnabled(applicationContext)) {
                AppLogStore.d(applicationContext, "AGENT", "Stop loop: app disabled")
                break
            }
            val cfg = AgentConfigStore.get(applicationContext)
            AgentStatusStore.markPollTick()

            // ---- fetch device_id + token ----
            val device = DeviceStore.load(this)
            if (device == null) {
                break
            }
            val token = device.token
            if (token.isNullOrBlank()) {
                AppLogStore.e(this, "AGENT", "No device token -> not registered/connected")
                break
            }

            // ---- fetch batch ----
            val tasks: List<Task> = try {
                AppLogStore.d(this, "AGENT", "Fetch batch limit=${cfg.batchSize} device_id=${device.deviceId}")
                OutgoingApi.fetchBatch(this, device, cfg.batchSize)
            } catch (e: Exception) {
                AppLogStore.e(this, "AGENT", "Fetch batch failed: ${e.message}")
                emptyList()
            }

            if (tasks.isEmpty()) {
                // With the first empty fetch at t=0 and sleepAfter=60000, the loop breaks on the
                // first empty fetch made at least 60000 ms later, with a cooldown between
                // attempts.
                if (emptySinceMs == null) emptySinceMs = System.currentTimeMillis()
                val emptyForMs = System.currentTimeMillis() - (emptySinceMs ?: System.currentTimeMillis())
                val sleepAfterMs = cfg.sleepAfterEmptyMs()

                AppLogStore.d(this, "AGENT", "No tasks. emptyFor=${emptyForMs}ms sleepAfter=${sleepAfterMs}ms")

                if (emptyForMs >= sleepAfterMs) {
                    AppLogStore.d(this, "AGENT", "Empty too long -> go sleep (stop service)")
                    break
                }

                delay(cfg.cooldownMs())
                continue
            } else {
                emptySinceMs = null
            }

            for ((idx, t) in tasks.withIndex()) {
                try {
                    AppLogStore.d(this, "AGENT", "Send ${idx + 1}/${tasks.size} id=${t.id} channel=${t.channel}")
                    handleTask(t)
                    // This is reached only when handleTask does not throw; a markDone exception
                    // lands in the same handler and is logged as a send failure.
                    markDone(t.id)
                } catch (e: Exception) {
                    AppLogStore.e(this, "AGENT", "Send failed id=${t.id}: ${e.message}")
                }

                // delay between messages
                val d = cfg.nextSendDelayMs()
                AppLogStore.d(this, "AGENT", "Delay between messages: ${d}ms")
                delay(d)
            }

            // after a full batch -> cooldown
            AppLogStore.d(this, "AGENT", "Batch done -> cooldown ${cfg.cooldownAfterBatchSec}s")
            delay(cfg.cooldownMs())
        }

        Log.d("AGENT", "Stop loop -> service will stop")
    }

    data class Task(
        val id: String,
        val channel: String,
        val toPhone: String,
        val text: String,
        val mediaUrl: String?,
        val simSlot: Int? = null
    )

    /**
     * Dispatches a task by channel; an unrecognised channel sends nothing but returns normally, so
     * the caller still marks it done.
     */
    private suspend fun handleTask(t: Task) {
        Log.d("AGENT", "Handle task id=${t.id} channel=${t.channel}")

        AppLogStore.d(
            this,
            "AGENT",
            "task: id=${t.id} channel=${t.channel} to=${t.toPhone} mediaUrl=${t.mediaUrl}"
        )

        when (t.channel) {
            "rcs" -> {
                MessagesBridge.sendText(this, t.toPhone, t.text, null)
            }

            "sms" -> {
                val sims = SimHelper.getActiveSims(this)
                var subId: Int? = null
                
                // With no slot, or a slot matching no active SIM, subId stays null and SmsSender
                // is called without a subscription id.
                if (t.simSlot != null) {
                    val targetSim = sims.find { it.slotIndex == t.simSlot }
                    if (targetSim != null) {
                        subId = targetSim.subscriptionId
                    }
                    
                    if (subId == null) {
                        AppLogStore.d(this, "AGENT", "Requested SIM slot ${t.simSlot} not found, fallback to default")
                    }
                }

                AppLogStore.d(this, "AGENT", "Sending SMS via slot=${t.simSlot} subId=$subId")
                SmsSender.sendSms(
                    this,
                    t.toPhone,
                    t.text,
                    simSubscriptionId = subId,
                    messageId = t.id
                )
            }

            "whatsapp", "whatsapp_business" -> {
                AppLogStore.d(
                    this,
                    "AGENT",
                    "sending whatsapp channel=${t.channel}: ${if (t.mediaUrl == null) "TEXT" else "MEDIA"}"
                )
                // The media is downloaded to the cache first, and the task text is passed along
                // with the image file.
                if (t.mediaUrl != null) {
                    val f = Downloader.downloadToCache(this, t.mediaUrl)
                    WhatsAppBridge.sendImage(
                        this,
                        t.channel,        // "whatsapp" or "whatsapp_business"
                        t.toPhone,
                        f,
                        t.text
                    )
                } else {
                    WhatsAppBridge.sendText(
                        this,
                        t.channel,        // "whatsapp" or "whatsapp_business"
                        t.toPhone,
                        t.text
                    )
                }
            }
        }

        AppLogStore.d(this, "AGENT", "task done (local) id=${t.id}")
        /**
         * A fixed 700 ms pause after every handled task, on top of the configured delay between
         * sends.
         */
        delay(700)
    }

    private fun markDone(id: String) {
        // If the device credentials are gone, the task is left unreported without any log entry.
        val device = DeviceStore.load(this) ?: return
        OutgoingApi.markDone(this, device, id)
        AppLogStore.d(this, "AGENT", "task done (gateway) id=$id")
    }

    override fun onDestroy() {
        // Cancelling the loop also runs its finally block, which clears the running flag.
        AgentStatusStore.setSleeping()
        loopJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(text: String): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating a channel with the same id has no effect, so this is harmless on every
        // service creation.
        val ch = NotificationChannel(CH_ID, "Agent", NotificationManager.IMPORTANCE_LOW)
        nm.createNotificationChannel(ch)

        return Notification.Builder(this, CH_ID)
            .setContentTitle("WhatsappAPI Agent")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build()
    }
}
