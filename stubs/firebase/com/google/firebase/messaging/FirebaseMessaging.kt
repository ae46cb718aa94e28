// Stand-in for Firebase Cloud Messaging (Google's servers cannot be reached here): only the
// members this app calls. The token is a random one made once per process, handed out as a real
// play-services Task (a failed one when a test asks); a push is an Intent whose extras become
// RemoteMessage.data.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val installToken = UUID.randomUUID().toString().replace("-", "")

    /** Only a test sets this: the token fetch then fails with it, as it does with no network. */
    var tokenFailure: Exception? = null

    /**
     * Unlike the real getToken(), which asks Firebase's servers, this returns an already completed
     * Task holding a random per-process token, and fails only when tokenFailure is set.
     */
    val token: Task<String>
        get() = tokenFailure?.let { Tasks.forException<String>(it) } ?: Tasks.forResult(installToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}

class RemoteMessage(val data: Map<String, String>)

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        @Suppress("DEPRECATION")
        val data = extras?.keySet().orEmpty().associateWith { extras?.get(it).toString() }
        onMessageReceived(RemoteMessage(data))
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
