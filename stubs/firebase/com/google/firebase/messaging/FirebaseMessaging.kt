// Stand-in for Firebase Cloud Messaging's client class (com.google.firebase:firebase-messaging), with only what the
// app calls. The served firebase-messaging needs androidx.core 1.9, whose resources Debian's aapt cannot link, and on
// a device its token comes from Google Play services; this one hands out one random token per process, as a Task of
// the real com.google.android.gms:play-services-tasks.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forResult(processToken)

    companion object {
        private val processToken = UUID.randomUUID().toString()
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
