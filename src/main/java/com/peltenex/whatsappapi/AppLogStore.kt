/*
 * Keeps the most recent log lines in memory for the Home screen and also writes each one to
 * Logcat. d and e differ only in the level they record.
 */
package com.peltenex.whatsappapi

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** In-app log shown on Home; every entry also goes to android.util.Log. */
object AppLogStore {

    enum class Level { DEBUG, ERROR }

    data class Entry(val ts: Long, val level: Level, val message: String)

    private const val MAX_ENTRIES = 200

    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()

    fun d(context: Context, tag: String, msg: String) {
        Log.d(tag, msg)
        add(Level.DEBUG, "$tag: $msg")
    }

    fun e(context: Context, tag: String, msg: String) {
        Log.e(tag, msg)
        add(Level.ERROR, "$tag: $msg")
    }

    private fun add(level: Level, message: String) {
        // New entries go first, so the list runs newest first. take drops the oldest entry once a
        // 201st arrives. update retries when writes race, so entries added at the same time from
        // several threads are not lost.
        _entries.update { (listOf(Entry(System.currentTimeMillis(), level, message)) + it).take(MAX_ENTRIES) }
    }
}
