/*
 * Checks the home screen: tab switching, the main switch, the log switch and the health line. Each
 * test opens MainActivity through ComposeSemantics and asserts on the texts the semantics tree
 * exposes. close() runs after every test, so each activity is destroyed and its posted work
 * drained before the next test starts.
 */
package com.peltenex.whatsappapi

import android.content.Intent
import android.provider.Settings
import com.peltenex.whatsappapi.ComposeSemantics.allTexts
import com.peltenex.whatsappapi.ComposeSemantics.click
import com.peltenex.whatsappapi.ComposeSemantics.openMain
import com.peltenex.whatsappapi.ComposeSemantics.toggle
import com.peltenex.whatsappapi.ComposeSemantics.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    @After fun close() = ComposeSemantics.closeAll()

    @Test
    fun opensOnHomeAndBottomBarSwitchesToSettings() {
        val root = openMain()
        assertTrue("Hauptstatus" in allTexts(root))
        click(root, "Settings")
        // The registration state on Settings appears only after asynchronous work, so this polls
        // for up to 15 s instead of asserting at once.
        waitForText(root) { it == "not registered" }
        assertTrue("batch_size" in allTexts(root))
        assertFalse("Hauptstatus" in allTexts(root))
        click(root, "Home")
        assertTrue("Zielstatus" in allTexts(root))
    }

    @Test
    fun mainSwitchIsStoredAndBlocksTheAgent() {
        val root = openMain()
        assertTrue("Funktion: Aktiv" in allTexts(root))
        // By order in the semantics tree, switch 0 is the main switch and switch 1 is the log
        // switch.
        toggle(root, 0)
        assertTrue("Funktion: Inaktiv" in allTexts(root))
        // Kept across a restart: a new activity reads the stored value.
        assertTrue("Funktion: Inaktiv" in allTexts(openMain()))

        // With the main switch off, the started service stops itself and the status store reports
        // SLEEPING. This shows the stored flag is honoured outside the UI too.
        val service = Robolectric.buildService(AgentPollService::class.java, Intent().putExtra("reason", "test"))
            .create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(AgentStatusStore.Status.SLEEPING, AgentStatusStore.state.value.status)

        toggle(root, 0)
        assertTrue("Funktion: Aktiv" in allTexts(root))
        assertTrue(AppEnableStore.isEnabled(app))
    }

    @Test
    fun logSwitchShowsAndHidesLogRows() {
        val root = openMain()
        AppLogStore.e(app, "TEST", "visible only with logs on")
        toggle(root, 1)
        assertTrue("TEST: visible only with logs on" in allTexts(root))
        assertTrue("ERROR" in allTexts(root))
        toggle(root, 1)
        assertFalse("TEST: visible only with logs on" in allTexts(root))
    }

    @Test
    fun healthLineFollowsGrantedAccessAfterRefresh() {
        val root = openMain()
        assertTrue(allTexts(root).any { it.startsWith("Health: Fehlt: Benachrichtigungszugriff") })
        val pkg = app.packageName
        // Grants both accessibility services and the notification listener through secure
        // settings. The health line changes only after Aktualisieren is clicked.
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "$pkg/$pkg.WhatsAppAccessibilityService:$pkg/$pkg.MessagesAccessibilityService"
        )
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "$pkg/$pkg.Listener")
        click(root, "Aktualisieren")
        assertTrue("Health: OK" in allTexts(root))
    }
}
