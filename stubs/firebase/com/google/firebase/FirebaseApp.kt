// Stand-in for the Firebase core library (com.google.firebase:firebase-common), which can't be had
// here. It only keeps the default app of the process and its application context, which the
// FirebaseMessaging stand-in needs.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile private var default: FirebaseApp? = null

        // The default app counts only for the application that created it. A new application
        // object (a new process, or a new Robolectric test) starts with no app.
        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> =
            listOfNotNull(default?.takeIf { it.applicationContext === appOf(context) })

        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp? {
            getApps(context).firstOrNull()?.let { return it }
            return FirebaseApp(appOf(context)).also { default = it }
        }

        // The default app, or null when none was initialized.
        internal fun current(): FirebaseApp? = default

        private fun appOf(context: Context): Context = context.applicationContext ?: context
    }
}
