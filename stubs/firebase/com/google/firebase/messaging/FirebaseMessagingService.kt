// Stand-in for FirebaseMessagingService from Firebase Cloud Messaging, which can't be had here.
// A plain bound-less Service: messages and new tokens reach the app only when a caller (a test)
// invokes onMessageReceived or onNewToken directly; nothing is delivered on its own.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
