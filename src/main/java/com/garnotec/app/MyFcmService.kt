/*
 * Handles Firebase Cloud Messaging callbacks. A token refresh and an incoming message are each
 * logged after the base class runs, and no notification is shown here. The title is null when the
 * message has no notification payload.
 */
package com.garnotec.app

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("GarnoTecFCM", "FCM token refreshed")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d("GarnoTecFCM", "Notification received! Title: ${remoteMessage.notification?.title}")
    }
}
