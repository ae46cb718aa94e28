package com.peltenex.whatsappapi

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * This declares one DataStore for the file "agent_config", and every access must go through it.
 */
internal val Context.agentConfigDataStore: DataStore<Preferences> by preferencesDataStore(name = "agent_config")
