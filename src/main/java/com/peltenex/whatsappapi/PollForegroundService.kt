package com.peltenex.whatsappapi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class PollForegroundService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onBind(i: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIF_ID, buildNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channelHint = intent?.getStringExtra(EXTRA_CHANNEL) ?: "any"
        val serverBase  = intent?.getStringExtra(EXTRA_SERVER_BASE) ?: "https://your-server"

        // Only one polling loop runs at a time. A repeat start keeps the running loop, and that
        // later intent's server and channel extras are ignored.
        if (job?.isActive == true) return START_STICKY

        job = scope.launch {
            runPollingLoop(serverBase, channelHint)
            stopSelf()
        }
        return START_STICKY
    }

    private suspend fun runPollingLoop(serverBase: String, channelHint: String) {
        // The 15-minute window matches the notification text.
        val deadline = System.currentTimeMillis() + 15 * 60_000L
        var idleCount = 0

        while (System.currentTimeMillis() < deadline) {
            try {
                val task = fetchTask(serverBase, channelHint)
                if (task == null) {
                    // The loop stops after 90 consecutive empty polls, and any task resets the
                    // count. The time this takes depends on the configured delay, so it can end
                    // before the 15-minute deadline.
                    idleCount++
                    if (idleCount >= 90) {
                        Log.d("POLL", "No tasks for long time -> stop")
                        break
                    }
                } else {
                    idleCount = 0
                    handleTask(task)
                    // This only runs if handleTask returned normally. A thrown send skips it and
                    // is just logged below.
                    markDone(serverBase, task.id)
                }
            } catch (e: Exception) {
                Log.e("POLL", "poll error: ${e.message}")
            }

            // The config is re-read on every pass, so delay changes apply without a restart. The
            // delay also follows errors, so a failing poll cannot spin.
            val cfg = AgentConfigStore.get(applicationContext)
            delay(cfg.nextSendDelayMs())
        }
    }

    data class Task(
        val id: String,
        val channel: String,      // "whatsapp_business" | "whatsapp" | "rcs" | "sms" | "any"
        val type: String,
        val toPhone: String,
        val text: String,
        val mediaUrl: String?
    )

    /**
     * Returns at most one task (or null); currently parsed from a built-in sample payload.
     */
    private fun fetchTask(serverBase: String, channelHint: String): Task? {
        val jsonString = "{\n  \"task\": {\n    \"id\": \"123\",\n    \"type\": \"image\",\n    \"channel\": \"whatsapp_business\",\n    \"to_phone\": \"15551234567\",\n    \"text\": \"\u041f\u043e\u0434\u043f\u0438\u0441\u044c (\u043e\u043f\u0446\u0438\u043e\u043d\u0430\u043b\u044c\u043d\u043e)\",\n    \"media_url\": \"https://media.example/assets/media/logos/logo_600.png\"\n  }\n}"

        return JSONObject(jsonString).optJSONObject("task")?.let { t ->
            val ch = t.optString("channel", "any")
            // A task matches if either side is "any" or both channels are equal. A mismatch
            // returns null and counts as an idle poll.
            if (channelHint != "any" && ch != "any" && ch != channelHint) return null
            Task(
                id = t.getString("id"),
                channel = ch,
                type = t.getString("type"),
                toPhone = t.getString("to_phone"),
                text = t.optString("text", ""),
                mediaUrl = t.optString("media_url", "").ifBlank { null }
            )
        }
    }

    private suspend fun handleTask(task: Task) {
        when (task.channel) {
            "whatsapp_business", "whatsapp" -> {
                if (task.mediaUrl != null) {
                    val file = Downloader.downloadToCache(this, task.mediaUrl)
                    WhatsAppBridge.sendImage(this, task.channel, task.toPhone, file, task.text)
                } else {
                    WhatsAppBridge.sendText(this, task.channel, task.toPhone, task.text)
                }
            }
            "rcs" -> {
                MessagesBridge.sendText(this, task.toPhone, task.text, null)
            }
            "sms" -> {
                SmsSender.sendSms(this, task.toPhone, task.text, null)
            }
            else -> {
                // An unknown channel still returns normally, so the task is marked done.
                Log.d("TASK", "Unknown channel: ${task.channel}")
            }
        }
        // This fixed pause after each task is added on top of the configured delay.
        delay(800)
    }

    // No-op.
    private fun markDone(serverBase: String, id: String) {
    }

    override fun onDestroy() {
        job?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(CHANNEL_ID, "Agent", NotificationManager.IMPORTANCE_LOW)
        nm.createNotificationChannel(ch)
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Agent active")
            .setContentText("Checking tasks for 15 minutes…")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build()
    }

    companion object {
        const val EXTRA_CHANNEL = "extra_channel"
        const val EXTRA_SERVER_BASE = "extra_server_base"
        private const val NOTIF_ID = 42
        private const val CHANNEL_ID = "agent_channel"
    }
}
