/*
 * Keeps the on/off switch in SharedPreferences and mirrors it in a StateFlow that the UI can
 * collect. The flow only follows the stored value through isEnabled and setEnabled.
 */
package com.peltenex.whatsappapi

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The main on/off switch of the app, kept in SharedPreferences across restarts. */
object AppEnableStore {

    private const val PREFS = "app_enable"
    private const val K_ENABLED = "enabled"

    /**
     * Starts as true, which matches the default for a missing key, so collectors see the same
     * value before the first isEnabled call.
     */
    private val _enabled = MutableStateFlow(true)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    fun isEnabled(context: Context): Boolean {
        val value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_ENABLED, true)
        _enabled.value = value
        return value
    }

    fun setEnabled(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_ENABLED, value).apply()
        _enabled.value = value
    }
}
