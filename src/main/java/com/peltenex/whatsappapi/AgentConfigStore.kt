package com.peltenex.whatsappapi

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey

import kotlinx.coroutines.flow.first

import kotlin.random.Random

object AgentConfigStore {

    data class AgentConfig(
        val batchSize: Int,
        val sendIsRandom: Boolean,
        val sendFixedSec: Long,
        val sendMinSec: Long,
        val sendMaxSec: Long,
        val cooldownAfterBatchSec: Long,
        val sleepAfterEmptySec: Long
    ) {
        fun nextSendDelayMs(): Long {
            // nextLong excludes its upper bound, hence the +1. With min 20 and max 40 this picks
            // 20..40 s, and get() keeps min <= max so the range is never empty.
            val sec = if (!sendIsRandom) sendFixedSec else Random.nextLong(sendMinSec, sendMaxSec + 1)
            // Clamped again here because the class can be built without get(). A value of 0
            // becomes 1 s (1000 ms) and the largest is 86_400_000 ms.
            return sec.coerceIn(MIN_SEC, MAX_SEC) * 1000L
        }

        fun cooldownMs(): Long = cooldownAfterBatchSec.coerceIn(MIN_SEC, MAX_SEC) * 1000L

        fun sleepAfterEmptyMs(): Long = sleepAfterEmptySec.coerceIn(MIN_SEC, MAX_SEC) * 1000L
    }

    private const val MIN_SEC = 1L
    private const val MAX_SEC = 86_400L
    private const val MAX_BATCH = 100

    const val DEFAULT_SLEEP_AFTER_EMPTY_SEC = 900L   // 15 min
    const val DEFAULT_BATCH_SIZE = 15
    private const val DEFAULT_SEND_DELAY_SEC = 30L
    const val DEFAULT_COOLDOWN_SEC = 300L

    private val K_BATCH_SIZE = intPreferencesKey("batch_size")
    private val K_SEND_IS_RANDOM = booleanPreferencesKey("send_is_random")
    private val K_SEND_FIXED_SEC = longPreferencesKey("send_fixed_sec")
    private val K_SEND_MIN_SEC = longPreferencesKey("send_min_sec")
    private val K_SEND_MAX_SEC = longPreferencesKey("send_max_sec")
    private val K_COOLDOWN_SEC = longPreferencesKey("cooldown_after_batch_sec")
    private val K_SLEEP_AFTER_EMPTY_SEC = longPreferencesKey("sleep_after_empty_sec")

    suspend fun get(context: Context): AgentConfig {
        val p = context.agentConfigDataStore.data.first()
        // Values are clamped on read as well as on write.
        val batch = (p[K_BATCH_SIZE] ?: DEFAULT_BATCH_SIZE).coerceIn(1, MAX_BATCH)
        val isRandom = p[K_SEND_IS_RANDOM] ?: false
        val fixedSec = (p[K_SEND_FIXED_SEC] ?: DEFAULT_SEND_DELAY_SEC).coerceIn(MIN_SEC, MAX_SEC)
        // When no range is stored, min and max fall back to the fixed delay, so random mode then
        // behaves like fixed mode.
        val minSec = (p[K_SEND_MIN_SEC] ?: fixedSec).coerceIn(MIN_SEC, MAX_SEC)
        val maxSec = (p[K_SEND_MAX_SEC] ?: fixedSec).coerceIn(MIN_SEC, MAX_SEC)
        // A reversed range is swapped. For example, min 50 and max 20 become 20..50.
        val minFixed = minSec.coerceAtMost(maxSec)
        val maxFixed = maxSec.coerceAtLeast(minSec)
        val cooldown = (p[K_COOLDOWN_SEC] ?: DEFAULT_COOLDOWN_SEC).coerceIn(MIN_SEC, MAX_SEC)
        val sleepAfterEmpty = (p[K_SLEEP_AFTER_EMPTY_SEC] ?: DEFAULT_SLEEP_AFTER_EMPTY_SEC).coerceIn(MIN_SEC, MAX_SEC)
        return AgentConfig(
            batchSize = batch,
            sendIsRandom = isRandom,
            sendFixedSec = fixedSec,
            sendMinSec = minFixed,
            sendMaxSec = maxFixed,
            cooldownAfterBatchSec = cooldown,
            sleepAfterEmptySec = sleepAfterEmpty
        )
    }

    /**
     * A null argument leaves the stored value as it is. Min and max are stored separately, and
     * get() puts them in order.
     */
    suspend fun applyFromServer(
        context: Context,
        batchSize: Int?,
        sendIsRandom: Boolean?,
        sendFixedSec: Long?,
        sendMinSec: Long?,
        sendMaxSec: Long?,
        cooldownAfterBatchSec: Long?,
        sleepAfterEmptySec: Long?
    ) {
        // All non-null fields are written in one edit.
        context.agentConfigDataStore.edit { p ->
            if (batchSize != null) p[K_BATCH_SIZE] = batchSize.coerceIn(1, MAX_BATCH)
            if (sendIsRandom != null) p[K_SEND_IS_RANDOM] = sendIsRandom
            if (sendFixedSec != null) p[K_SEND_FIXED_SEC] = sendFixedSec.coerceIn(MIN_SEC, MAX_SEC)
            if (sendMinSec != null) p[K_SEND_MIN_SEC] = sendMinSec.coerceIn(MIN_SEC, MAX_SEC)
            if (sendMaxSec != null) p[K_SEND_MAX_SEC] = sendMaxSec.coerceIn(MIN_SEC, MAX_SEC)
            if (cooldownAfterBatchSec != null) p[K_COOLDOWN_SEC] = cooldownAfterBatchSec.coerceIn(MIN_SEC, MAX_SEC)
            if (sleepAfterEmptySec != null) p[K_SLEEP_AFTER_EMPTY_SEC] = sleepAfterEmptySec.coerceIn(MIN_SEC, MAX_SEC)
        }
    }
}
