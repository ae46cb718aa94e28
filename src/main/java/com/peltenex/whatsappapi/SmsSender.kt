/*
 * Sends a text SMS, splitting it into parts when it is longer than one message, and logs the part
 * count.
 */
package com.peltenex.whatsappapi

import android.content.Context
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

/** Sends an SMS through the given subscription's SmsManager, or the default SMS subscription's when null. */
object SmsSender {

    fun sendSms(context: Context, to: String, text: String, simSubscriptionId: Int?, messageId: String? = null) {
        val subId = simSubscriptionId ?: SubscriptionManager.getDefaultSmsSubscriptionId()
        @Suppress("DEPRECATION")
        val sms = SmsManager.getSmsManagerForSubscriptionId(subId)
        // divideMessage splits by length and encoding, so 200 GSM characters give two parts. No
        // sent or delivery intents are passed, so results are not reported back.
        val parts = sms.divideMessage(text)
        if (parts.size > 1) {
            sms.sendMultipartTextMessage(to, null, parts, null, null)
        } else {
            sms.sendTextMessage(to, null, text, null, null)
        }
        AppLogStore.d(context, "SMS", "sent id=$messageId parts=${parts.size} subId=$simSubscriptionId")
    }
}
