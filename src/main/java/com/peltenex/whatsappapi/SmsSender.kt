package com.peltenex.whatsappapi

import android.content.Context
import android.telephony.SmsManager

/** Sends an SMS through the given subscription's SmsManager, or the default one when null. */
object SmsSender {

    fun sendSms(context: Context, to: String, text: String, simSubscriptionId: Int?, messageId: String? = null) {
        @Suppress("DEPRECATION")
        val sms = if (simSubscriptionId != null) SmsManager.getSmsManagerForSubscriptionId(simSubscriptionId) else SmsManager.getDefault()
        val parts = sms.divideMessage(text)
        if (parts.size > 1) {
            sms.sendMultipartTextMessage(to, null, parts, null, null)
        } else {
            sms.sendTextMessage(to, null, text, null, null)
        }
        AppLogStore.d(context, "SMS", "sent id=$messageId parts=${parts.size} subId=$simSubscriptionId")
    }
}
