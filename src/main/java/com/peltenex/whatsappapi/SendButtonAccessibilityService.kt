/*
 * Shares one send-pressing routine between the WhatsApp and Messages accessibility services. They
 * differ only in the Send button view IDs they search for.
 */
package com.peltenex.whatsappapi

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/** Presses the Send button once a bridge has opened a chat with the message filled in. */
abstract class SendButtonAccessibilityService(private val sendButtonIds: List<String>) : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val root = rootInActiveWindow ?: return
        // IDs are tried in list order, and the first enabled match is clicked. With no active
        // window or no enabled button the event is ignored, and the next event tries again.
        val button = sendButtonIds.firstNotNullOfOrNull { id ->
            root.findAccessibilityNodeInfosByViewId(id).firstOrNull { it.isEnabled }
        } ?: return
        button.performAction(AccessibilityNodeInfo.ACTION_CLICK)
        AppLogStore.d(this, "A11Y", "Send pressed in ${event?.packageName}")
    }

    override fun onInterrupt() {}
}

class WhatsAppAccessibilityService : SendButtonAccessibilityService(
    listOf("com.whatsapp:id/send", "com.whatsapp.w4b:id/send")
)

class MessagesAccessibilityService : SendButtonAccessibilityService(
    listOf("com.google.android.apps.messaging:id/send_message_button_icon")
)
