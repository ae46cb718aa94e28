/*
 * Fetches the device config for the stored registration and passes its batch and send-timing
 * values to AgentConfigStore.applyFromServer.
 */
package com.peltenex.whatsappapi

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reports the device to the gateway and stores the sending settings it answers with. */
object DeviceConfigManager {

    suspend fun refresh(context: Context) {
        // Throws before any network call when no device is stored, so callers must register first.
        val device = DeviceStore.load(context) ?: throw IllegalStateException("device not registered")
        // The fetch blocks, so it runs on the IO dispatcher. A failure propagates and nothing is
        // applied.
        val cfg = withContext(Dispatchers.IO) { DeviceConfigApi.fetch(context, device) }
        AgentConfigStore.applyFromServer(
            context,
            batchSize = cfg.batchSize,
            sendIsRandom = cfg.sendIsRandom,
            sendFixedSec = cfg.sendFixedSec,
            sendMinSec = cfg.sendMinSec,
            sendMaxSec = cfg.sendMaxSec,
            cooldownAfterBatchSec = cfg.cooldownAfterBatchSec,
            sleepAfterEmptySec = cfg.sleepAfterEmptySec
        )
    }
}
