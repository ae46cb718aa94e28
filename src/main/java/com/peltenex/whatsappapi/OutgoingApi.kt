/*
 * Posts the device's id and token to the gateway, either to fetch up to limit outgoing tasks or to
 * mark one task done by its id.
 */
package com.peltenex.whatsappapi

import android.content.Context
import org.json.JSONObject

/** The gateway's outgoing queue: batches of tasks for this device, and reporting one done. */
object OutgoingApi {

    fun fetchBatch(context: Context, device: RegisteredDevice, limit: Int): List<AgentPollService.Task> {
        val body = JSONObject().apply {
            put("device_id", device.deviceId)
            put("token", device.token)
            put("limit", limit)
        }
        // A reply with no tasks array gives an empty batch. id, channel and to_phone are required,
        // so a task missing any of them throws JSONException and fails the whole fetch.
        val tasks = GatewayHttp.postJson("/v2/outgoing/batch", body).optJSONArray("tasks") ?: return emptyList()
        return (0 until tasks.length()).map { i ->
            val t = tasks.getJSONObject(i)
            // text defaults to empty. A media_url that is missing, null or blank becomes null, and
            // so does a sim_slot that is missing or null.
            AgentPollService.Task(
                id = t.getString("id"),
                channel = t.getString("channel"),
                toPhone = t.getString("to_phone"),
                text = t.optString("text", ""),
                mediaUrl = if (t.isNull("media_url")) null else t.optString("media_url").ifBlank { null },
                simSlot = if (t.isNull("sim_slot")) null else t.getInt("sim_slot")
            )
        }
    }

    fun markDone(context: Context, device: RegisteredDevice, id: String) {
        val body = JSONObject().apply {
            put("device_id", device.deviceId)
            put("token", device.token)
            put("id", id)
        }
        // The reply body is ignored, but a non-2xx status still throws.
        GatewayHttp.postJson("/v2/outgoing/done", body)
    }
}
