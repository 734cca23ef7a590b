// Stand-in for Firebase Cloud Messaging, which needs Google's servers: the push token is one generated
// for this run of the app, handed over as a completed Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> get() = Tasks.forResult(runToken)

    companion object {
        private val runToken = UUID.randomUUID().toString()
        private val messaging = FirebaseMessaging()
        fun getInstance() = messaging
    }
}
