package com.garnotec.app

import android.content.Context
import com.google.firebase.FirebaseApp

/** Makes sure the default FirebaseApp exists. May throw; GarnoTecApp catches. */
object FirebaseInitHelper {
    fun init(context: Context) {
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
    }
}
