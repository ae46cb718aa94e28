/*
 * Holds the latest push token in memory. Volatile makes a write on one thread visible to the
 * others.
 */
package com.peltenex.whatsappapi

/** The last push token handed out by Firebase Messaging. */
object FcmTokenStore {
    @Volatile
    var token: String? = null
        private set

    fun set(token: String) {
        this.token = token
    }
}
