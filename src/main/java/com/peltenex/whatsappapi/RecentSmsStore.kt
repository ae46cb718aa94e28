/*
 * Remembers normalized SMS events briefly so callers can tell whether the same message was just
 * seen. Both add and isRecentDuplicate first trim expired entries, then normalize sender and text,
 * so formatting differences don't defeat matching.
 */
package com.peltenex.whatsappapi

import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs

object RecentSmsStore {
    private const val DUPLICATE_WINDOW_MS = 10_000L
    /**
     * Longer than DUPLICATE_WINDOW_MS, so an entry stays available for the whole duplicate window.
     */
    private const val KEEP_MS = 15_000L

    private val items = ConcurrentLinkedQueue<SmsEvent>()

    data class SmsEvent(
        val from: String?,
        val text: String,
        val timestampMs: Long
    )

    fun add(from: String?, text: String, timestampMs: Long) {
        cleanup(timestampMs)
        items.add(
            SmsEvent(
                from = normalizePhone(from),
                text = normalizeText(text),
                timestampMs = timestampMs
            )
        )
    }

    fun isRecentDuplicate(from: String?, text: String, nowMs: Long): Boolean {
        cleanup(nowMs)
        val normalizedFrom = normalizePhone(from)
        val normalizedText = normalizeText(text)

        // An unknown sender matches any stored sender with the same text.
        return items.any {
            // abs also matches events stamped up to 10 s after nowMs.
            abs(nowMs - it.timestampMs) <= DUPLICATE_WINDOW_MS &&
                it.text == normalizedText &&
                (normalizedFrom == null || it.from == normalizedFrom)
        }
    }

    private fun cleanup(nowMs: Long) {
        while (true) {
            val first = items.peek() ?: return
            // Only the head is checked, so expiry assumes events are added in non-decreasing
            // timestamp order.
            if (nowMs - first.timestampMs > KEEP_MS) {
                items.poll()
            } else {
                return
            }
        }
    }

    private fun normalizePhone(value: String?): String? {
        if (value.isNullOrBlank()) return null
        // For example, "+1 (555) 010-2000" becomes "+15550102000".
        return value.filter { it.isDigit() || it == '+' }
    }

    /**
     * Collapses whitespace runs, so "  hi\n there " becomes "hi there".
     */
    private fun normalizeText(value: String): String =
        value.trim().replace(Regex("\\s+"), " ")
}
