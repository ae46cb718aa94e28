/*
 * Holds per-channel availability flags as a StateFlow of one immutable State. It covers both SIM
 * slots for SMS and RCS, plus both WhatsApp apps.
 */
package com.peltenex.whatsappapi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Which sending channels the device offers; reported to the gateway with the device config. */
object ChannelEnableStore {

    /**
     * Every channel defaults to enabled.
     */
    data class State(
        val smsSlot0: Boolean = true,
        val smsSlot1: Boolean = true,
        val waPersonal: Boolean = true,
        val waBusiness: Boolean = true,
        val rcsSlot0: Boolean = true,
        val rcsSlot1: Boolean = true
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
}
