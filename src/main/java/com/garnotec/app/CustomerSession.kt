package com.garnotec.app

import android.content.Context

/**
 * The signed-in customer's bearer token and username, kept in SharedPreferences.
 * getToken reads the stored value on every call; writes use commit() so the next read sees them.
 */
object CustomerSession {
    private const val PREFS = "customer_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_USERNAME = "username"

    fun getToken(context: Context): String? =
        prefs(context).getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    fun hasSession(context: Context): Boolean = getToken(context) != null

    fun username(context: Context): String? =
        prefs(context).getString(KEY_USERNAME, null)?.takeIf { it.isNotBlank() }

    fun save(context: Context, token: String, username: String) {
        prefs(context).edit().putString(KEY_TOKEN, token.trim()).putString(KEY_USERNAME, username).commit()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().commit()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
