package com.peltenex.whatsappapi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AgentStatusStore {

    enum class Status { SLEEPING, POLLING }

    data class State(
        val status: Status = Status.SLEEPING,
        val lastReason: String? = null,
        val lastPollAtMs: Long? = null,
        /** Absolute time (ms) when the polling window ends. Null when SLEEPING. */
        val deadlineMs: Long? = null
    ) {
        /**
         * Returns 0 while sleeping or once the deadline has passed, and never a negative value.
         */
        fun remainingMs(now: Long = System.currentTimeMillis()): Long =
            deadlineMs?.let { (it - now).coerceAtLeast(0L) } ?: 0L

        /**
         * This is the fixed window length, not the time left until deadlineMs.
         */
        fun windowMs(): Long = WINDOW_MS
    }

    /** Length of the polling window in ms (15 min). */
    private const val WINDOW_MS = 15L * 60L * 1000L

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun setPolling(reason: String?, deadlineMs: Long) {
        // lastPollAtMs carries over from earlier states.
        _state.value = _state.value.copy(status = Status.POLLING, lastReason = reason, deadlineMs = deadlineMs)
    }

    fun markPollTick() {
        _state.value = _state.value.copy(lastPollAtMs = System.currentTimeMillis())
    }

    fun setSleeping() {
        // lastReason and lastPollAtMs are kept after going to sleep.
        _state.value = _state.value.copy(status = Status.SLEEPING, deadlineMs = null)
    }
}
