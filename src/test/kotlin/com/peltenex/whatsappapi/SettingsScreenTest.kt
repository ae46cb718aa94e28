/*
 * Tests the Settings tab against GatewayStandIn, which up() clears and starts, and which down()
 * stops after closing the activities. Registration goes through the screen's buttons and is
 * checked in three places: the texts shown, DeviceStore, and what the gateway received. Other
 * tests cover the Config and Clear buttons, failure without a messaging token or without a server,
 * and AgentConfigStore's clamping.
 */
package com.peltenex.whatsappapi

import androidx.compose.ui.node.RootForTest
import com.google.firebase.messaging.FirebaseMessaging
import com.peltenex.whatsappapi.ComposeSemantics.allTexts
import com.peltenex.whatsappapi.ComposeSemantics.click
import com.peltenex.whatsappapi.ComposeSemantics.openMain
import com.peltenex.whatsappapi.ComposeSemantics.waitForText
import gateway.GatewayStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reset comes before start because GatewayStandIn is a single object that outlives each test,
     * so devices from an earlier test would otherwise remain.
     */
    @Before fun up() { GatewayStandIn.reset(); GatewayStandIn.start() }
    @After fun down() { ComposeSemantics.closeAll(); GatewayStandIn.stop() }

    /**
     * Waiting for batch_size ensures the settings list has composed before any click.
     */
    private fun openSettings() = openMain().also {
        click(it, "Settings")
        waitForText(it) { t -> t == "batch_size" }
    }

    private fun registerThroughScreen(root: RootForTest): Long {
        click(root, "Register")
        waitForText(root) { it == "registered (connected=true)" }
        // single() also asserts that the gateway holds exactly one device, so re-registering must
        // reuse that device.
        return GatewayStandIn.deviceIds().single()
    }

    @Test
    fun registerShowsDeviceRowsAndTheGatewayConfig() {
        val root = openSettings()
        val id = registerThroughScreen(root)
        assertTrue(id.toString() in allTexts(root))
        val stored = DeviceStore.load(app)!!
        assertEquals(DeviceIdentity.pairCode(stored.deviceKey), stored.pairCode)
        // The device reported itself with getconfig, channels included.
        val report = GatewayStandIn.lastReport(id)!!
        assertEquals(stored.deviceKey, report.getString("device_key"))
        assertTrue(report.getJSONObject("channels").getJSONObject("sms").getBoolean("slot_0_enabled"))

        // Registering again keeps the same device and loads the config the gateway now holds.
        GatewayStandIn.setConfig(id, JSONObject().put("batch_size", 9))
        // The id stays the same because the gateway keys devices by device_key, so registering
        // again with the same key finds the existing entry.
        assertEquals(id, registerThroughScreen(root))
        waitForText(root) { it == "9" }
    }

    @Test
    fun configButtonShowsNewGatewayConfigOrTheError() {
        val root = openSettings()
        val id = registerThroughScreen(root)
        GatewayStandIn.setConfig(id, JSONObject().put("cooldown_after_batch_sec", 5))
        click(root, "Config")
        waitForText(root) { it == "5s" }
        GatewayStandIn.setConfig(id, JSONObject().put("batch_size", 7).put("send_is_random", true)
            .put("send_min_sec", 40).put("send_max_sec", 20).put("cooldown_after_batch_sec", 0))
        click(root, "Config")
        waitForText(root) { it == "7" }
        // min/max come back in order; a zero cooldown counts as unset and keeps the stored value.
        assertTrue("20-40s" in allTexts(root))
        assertTrue("5s" in allTexts(root))
        assertTrue("OK" in allTexts(root))

        GatewayStandIn.reset() // the gateway no longer knows the device: 401
        click(root, "Config")
        waitForText(root) { it == "Error" }
    }

    @Test
    fun clearShowsNotRegistered() {
        val root = openSettings()
        registerThroughScreen(root)
        click(root, "Clear")
        waitForText(root) { it == "Cleared" }
        assertTrue("not registered" in allTexts(root))
        assertEquals(null, DeviceStore.load(app))
    }

    @Test
    fun registerFailuresShowErrorOrGiveNull() {
        // No messaging token (offline): registration gives null, as documented, and saves nothing.
        val messaging = FirebaseMessaging.getInstance()
        // Any Exception set here makes the token Task fail. The finally block clears it so later
        // tests in this JVM still get a token.
        messaging.tokenFailure = java.io.IOException("SERVICE_NOT_AVAILABLE")
        try {
            assertEquals(null, runBlocking { RegistrationManager.ensureRegistered(app, true) })
        } finally { messaging.tokenFailure = null }
        assertEquals(null, DeviceStore.load(app))

        // With the server stopped, the screen's register attempt fails at the network rather than
        // at the token.
        GatewayStandIn.stop()
        val root = openSettings()
        click(root, "Register")
        waitForText(root) { it == "Error" }
        assertTrue("not registered" in allTexts(root))
        assertFalse(allTexts(root).any { it.startsWith("registered (") })
    }

    @Test
    fun agentConfigClampsAndOrdersValues() = runBlocking {
        // The asserts pin the rules. 500 becomes 100, and a fixed delay of 0 becomes 1. 90,000 and
        // 5 come back ordered as 5 and 86,400. nextSendDelayMs() falls within those bounds
        // converted to milliseconds.
        AgentConfigStore.applyFromServer(app, 500, true, 0L, 90_000L, 5L, null, null)
        val cfg = AgentConfigStore.get(app)
        assertEquals(100, cfg.batchSize)
        assertEquals(1L, cfg.sendFixedSec)
        assertEquals(5L to 86_400L, cfg.sendMinSec to cfg.sendMaxSec)
        assertTrue(cfg.nextSendDelayMs() in 5_000L..86_400_000L)
    }
}
