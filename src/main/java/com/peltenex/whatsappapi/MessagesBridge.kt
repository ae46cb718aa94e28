/*
 * Starts Google Messages with the recipient and the text filled in, and can choose a SIM
 * subscription.
 */
package com.peltenex.whatsappapi

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens Google Messages with the text filled in; MessagesAccessibilityService presses Send. */
object MessagesBridge {

    fun sendText(context: Context, to: String, text: String, simSubscriptionId: Int?) {
        // The number is URI-encoded so that spaces or a plus survive in the smsto URI. NEW_TASK
        // lets a service or another non-activity context start the intent.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(to)}"))
            .putExtra("sms_body", text)
            .setPackage("com.google.android.apps.messaging")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (simSubscriptionId != null) intent.putExtra("subscription", simSubscriptionId)
        context.startActivity(intent)
    }
}
