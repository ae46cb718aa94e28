/*
 * Robolectric tests that drive the agent end to end against GatewayStandIn. Each test registers a
 * device, delivers pushes, and checks the sends, the agent status and the Home text. One test
 * checks duplicate detection and SIM ordering without using the gateway.
 */
package com.peltenex.whatsappapi

import android.Manifest
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import com.peltenex.whatsappapi.ComposeSemantics.openMain
import com.peltenex.whatsappapi.ComposeSemantics.waitForText
import com.peltenex.whatsappapi.ComposeSemantics.waitUntil
import com.peltenex.whatsappapi.ui.SimSlotComparator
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AgentTest {

    private val app = RuntimeEnvironment.getApplication()
    private var deviceId = 0L

    @Before
    fun up() {
        // reset runs before start so queues, configs and media from earlier tests don't carry
        // over. Registration gives the device id that every queue and config call needs.
        GatewayStandIn.reset()
        GatewayStandIn.start()
        deviceId = runBlocking { RegistrationManager.ensureRegistered(app) }!!.deviceId
    }

    /**
     * Runs after every test, even a failed one, so the next test starts with no open screens and a
     * stopped gateway.
     */
    @After fun down() { ComposeSemantics.closeAll(); GatewayStandIn.stop() }

    /** Delivers a push the way FCM starts the push service, then hands on the agent it starts. */
    private fun push(reason: String): AgentPollService {
        // The intent extras serve as the push data. The assert below checks that the reason
        // reached AgentPollService's start intent.
        Robolectric.buildService(AgentMessagingService::class.java, Intent().putExtra("reason", reason))
            .create().startCommand(0, 1)
        val started = shadowOf(app).nextStartedService
        assertEquals(reason, started.getStringExtra("reason"))
        // get() returns the created AgentPollService, so a test can send it more commands.
        return Robolectric.buildService(AgentPollService::class.java, started).create().startCommand(0, 1).get()
    }

    @Test
    fun pushSendsEachQueuedTaskOnItsChannelThenSleeps() {
        // Grants phone state and installs one SIM, subscription 7 in slot 1. Slot 1 then resolves,
        // and slot 0 has no SIM.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo()
        )
        // Delays of one second keep the run short, and a one-second empty sleep lets the agent
        // reach SLEEPING soon after the queue empties.
        GatewayStandIn.setConfig(deviceId, JSONObject().put("batch_size", 10).put("send_delay_sec", 1)
            .put("cooldown_after_batch_sec", 1).put("sleep_after_empty_sec", 1))
        GatewayStandIn.putMedia("logo.png", byteArrayOf(1, 2, 3))
        // One task for each path: SMS on an existing slot, SMS on a missing slot, WhatsApp text
        // with a spaced number, WhatsApp Business with media, and RCS through Messages.
        val ids = listOf(
            GatewayStandIn.queue(deviceId, "sms", "+4915100001", "on slot 1", simSlot = 1),
            GatewayStandIn.queue(deviceId, "sms", "+4915100002", "slot 0 is missing", simSlot = 0),
            GatewayStandIn.queue(deviceId, "whatsapp", "+49 151 00003", "hello wa"),
            GatewayStandIn.queue(deviceId, "whatsapp_business", "+4915100004", "caption", "https://gateway.example/media/logo.png"),
            GatewayStandIn.queue(deviceId, "rcs", "+4915100005", "hello rcs"),
        )

        push("new_messages")
        assertEquals("new_messages", AgentStatusStore.state.value.lastReason)
        waitUntil { ids.all { GatewayStandIn.taskState(it) == "done" } }

        // The slot 1 task went through subscription 7. The slot 0 task, with no SIM there, used
        // the default SMS subscription.
        assertEquals("on slot 1", shadowOf(SmsManager.getSmsManagerForSubscriptionId(7)).lastSentTextMessageParams.text)
        val fallback = SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId())
        assertEquals("+4915100002", shadowOf(fallback).lastSentTextMessageParams.destinationAddress)

        // Started activities come back newest first.
        val rcs = shadowOf(app).nextStartedActivity
        assertEquals("com.google.android.apps.messaging", rcs.`package`)
        assertEquals("hello rcs", rcs.getStringExtra("sms_body"))
        val image = shadowOf(app).nextStartedActivity
        assertEquals("com.whatsapp.w4b", image.`package`)
        assertEquals("caption", image.getStringExtra(Intent.EXTRA_TEXT))
        val shared = image.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${app.packageName}.fileprovider", shared.authority)
        // Exactly one file was downloaded, and the shared URI names it and serves the same bytes.
        val downloaded = java.io.File(app.cacheDir, "media").listFiles()!!.single()
        assertEquals(downloaded.name, shared.lastPathSegment)
        assertTrue(downloaded.readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        val wa = shadowOf(app).nextStartedActivity
        assertEquals("com.whatsapp", wa.`package`)
        assertEquals("hello wa", wa.data!!.getQueryParameter("text"))
        assertEquals("4915100003", wa.data!!.getQueryParameter("phone"))

        // With the queue empty longer than sleep_after_empty the agent goes to sleep.
        waitUntil { AgentStatusStore.state.value.status == AgentStatusStore.Status.SLEEPING }
        // Home shows the last reason followed by the status in parentheses.
        waitForText(openMain()) { it == "Status: new_messages (SLEEPING)" }
    }

    @Test
    fun stopActionEndsTheAgent() {
        // A 600-second empty sleep keeps the agent polling, so the test can stop it while it is
        // POLLING.
        GatewayStandIn.setConfig(deviceId, JSONObject().put("cooldown_after_batch_sec", 1).put("sleep_after_empty_sec", 600))
        val lastPoll = AgentStatusStore.state.value.lastPollAtMs
        val agent = push("manual")
        waitUntil { AgentStatusStore.state.value.lastPollAtMs != lastPoll }
        assertEquals(AgentStatusStore.Status.POLLING, AgentStatusStore.state.value.status)
        // Sends ACTION_STOP to the running agent, which must report SLEEPING at once and stop
        // itself.
        agent.onStartCommand(Intent(AgentPollService.ACTION_STOP), 0, 2)
        assertEquals(AgentStatusStore.Status.SLEEPING, AgentStatusStore.state.value.status)
        assertTrue(shadowOf(agent).isStoppedBySelf)
    }

    @Test
    fun duplicateWindowAndSimOrder() {
        // An entry at 1000 ms still matches at 11000 but not at 11001, so the window is ten
        // seconds, inclusive. "+49 151-1" matches "+491511", doubled spaces in the text are
        // ignored, a null number matches on text alone, and a different number does not match.
        RecentSmsStore.add("+49 151-1", "hi  there", 1_000L)
        assertTrue(RecentSmsStore.isRecentDuplicate("+491511", "hi there", 11_000L))
        assertTrue(RecentSmsStore.isRecentDuplicate(null, "hi there", 5_000L))
        assertFalse(RecentSmsStore.isRecentDuplicate("+491511", "hi there", 11_001L))
        assertFalse(RecentSmsStore.isRecentDuplicate("+491512", "hi there", 2_000L))

        val sims = listOf(SimHelper.SimData(1, 11, null), SimHelper.SimData(0, 10, null))
        // SimSlotComparator orders by slot index, so slot 0 comes before slot 1 whatever order the
        // list had.
        assertEquals(listOf(0, 1), sims.sortedWith(SimSlotComparator()).map { it.slotIndex })
    }
}
