/*
 * Holds the show-logs toggle in memory only, so it is false again after a process restart.
 */
package com.peltenex.whatsappapi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether Home shows the log rows. */
object LogUiStore {
    private val _showLogs = MutableStateFlow(false)
    val showLogs: StateFlow<Boolean> = _showLogs.asStateFlow()

    fun setShowLogs(value: Boolean) {
        _showLogs.value = value
    }
}
