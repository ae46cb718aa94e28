/*
 * Turns a Firebase push into a start of AgentPollService and passes the push's reason along to it.
 */
package com.peltenex.whatsappapi

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** A push from the gateway wakes the agent, which then polls for outgoing messages. */
class AgentMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // A push with no reason field is logged and forwarded as "push".
        val reason = message.data["reason"] ?: "push"
        AppLogStore.d(this, "PUSH", "Wake reason=$reason")
        startForegroundService(Intent(this, AgentPollService::class.java).putExtra("reason", reason))
    }
}
