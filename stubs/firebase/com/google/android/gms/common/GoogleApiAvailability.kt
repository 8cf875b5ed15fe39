// Stand-in for GoogleApiAvailability and ConnectionResult from Play services base, which can't be
// had here. Play services always count as available.
package com.google.android.gms.common

import android.content.Context

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}

class ConnectionResult private constructor() {
    companion object {
        const val SUCCESS = 0
    }
}
