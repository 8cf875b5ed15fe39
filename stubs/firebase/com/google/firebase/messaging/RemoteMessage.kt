// Stand-in for RemoteMessage from Firebase Cloud Messaging, which can't be had here.
// Holds a push message's data map and its optional notification part (title only).
package com.google.firebase.messaging

class RemoteMessage @JvmOverloads constructor(
    data: Map<String, String>,
    val notification: Notification? = null,
) {
    val data: Map<String, String> = data.toMap()

    class Notification(val title: String?)
}
