package com.peltenex.whatsappapi

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

object AccessibilityAccessHelper {

    /**
     * The setting is null when no service has ever been enabled; an empty string makes both checks
     * below return false instead of failing.
     */
    private fun enabledServices(context: Context): String {
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: ""
    }

    fun isWhatsAppA11yEnabled(context: Context): Boolean {
        val enabled = enabledServices(context)
        val me = ComponentName(context, WhatsAppAccessibilityService::class.java).flattenToString()
        // The setting is a colon-separated list of flattened component names, so this looks for
        // this app's service within it.
        return enabled.contains(me)
    }

    fun isMessagesA11yEnabled(context: Context): Boolean {
        val enabled = enabledServices(context)
        val me = ComponentName(context, MessagesAccessibilityService::class.java).flattenToString()
        return enabled.contains(me)
    }
}
