/*
 * On each refresh call, checks the notification-listener grant and both accessibility grants. It
 * publishes them, plus a readable summary, as one immutable State.
 */
package com.peltenex.whatsappapi

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Which system access the app holds; `ui` is the health line shown on Home. */
object AppStatusStore {

    data class State(
        val ui: String = "—",
        val waListener: Boolean = false,
        val waA11y: Boolean = false,
        val msgA11y: Boolean = false,
        val rcsListener: Boolean = false
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun refresh(context: Context) {
        // WhatsApp and RCS notifications are both read through the app's notification access.
        val listener = NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
        val waA11y = AccessibilityAccessHelper.isWhatsAppA11yEnabled(context)
        val msgA11y = AccessibilityAccessHelper.isMessagesA11yEnabled(context)
        /**
         * Collects the names of missing grants in a fixed order. With only the WhatsApp
         * accessibility service off, ui becomes "Fehlt: WhatsApp-Bedienungshilfe". With nothing
         * missing it is "OK".
         */
        val missing = listOfNotNull(
            "Benachrichtigungszugriff".takeUnless { listener },
            "WhatsApp-Bedienungshilfe".takeUnless { waA11y },
            "Messages-Bedienungshilfe".takeUnless { msgA11y }
        )
        /**
         * Replaces the whole State at once, so collectors never see a mix of old and new flags.
         * Until the first refresh, ui holds the dash default.
         */
        _state.value = State(
            ui = if (missing.isEmpty()) "OK" else "Fehlt: " + missing.joinToString(", "),
            waListener = listener,
            waA11y = waA11y,
            msgA11y = msgA11y,
            rcsListener = listener
        )
    }
}
