/*
 * Builds intents aimed at WhatsApp or WhatsApp Business: a click-to-chat link for text, and a
 * share intent with a FileProvider URI for an image.
 */
package com.peltenex.whatsappapi

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Opens the chat in WhatsApp ("whatsapp") or WhatsApp Business ("whatsapp_business") with the
 * message filled in; WhatsAppAccessibilityService then presses Send.
 */
object WhatsAppBridge {

    /**
     * Any channel other than "whatsapp_business" goes to the personal app.
     */
    private fun packageFor(channel: String) =
        if (channel == "whatsapp_business") "com.whatsapp.w4b" else "com.whatsapp"

    /**
     * Keeps only digits, so "+49 151 00003" becomes "4915100003".
     */
    private fun digits(phone: String) = phone.filter { it.isDigit() }

    fun sendText(context: Context, channel: String, to: String, text: String) {
        // The text is URI-encoded so that spaces, ampersands and line breaks stay inside the text
        // parameter.
        val uri = Uri.parse("https://api.whatsapp.com/send?phone=${digits(to)}&text=${Uri.encode(text)}")
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .setPackage(packageFor(channel))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun sendImage(context: Context, channel: String, to: String, file: File, caption: String) {
        // The authority must match the app's FileProvider declaration, and the file must lie in a
        // path it shares, or this throws IllegalArgumentException. The read grant lets WhatsApp
        // open the URI.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
            .setType("image/*")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, caption)
            .putExtra("jid", "${digits(to)}@s.whatsapp.net")
            .setPackage(packageFor(channel))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}
