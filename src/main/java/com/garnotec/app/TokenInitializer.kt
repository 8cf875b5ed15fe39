/*
 * Gets the Firebase Cloud Messaging token, saves it in shared preferences and registers it with
 * the backend for the customer who is logged in. Public entry points call fetchToken, whose
 * Firebase completion listener stores the token and hands it to syncStoredTokenToCustomer, which
 * calls ApiClient on a worker thread. The flags, counters and queued request are shared between
 * the main thread, Firebase callbacks and worker threads, and are read and written under lock.
 * Every failure writes a status message and goes through scheduleRetry, whose retry budget is
 * reset only by a successful registration.
 */
package com.garnotec.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.atomic.AtomicBoolean

object TokenInitializer {
    /**
     * Posting to the main looper makes both the retry callbacks and the 60-second timeout run on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val lock = Any()
    /**
     * retryCount indexes this array, so the first retry waits 15 s, the second 45 s, the third 2
     * min and the fourth 5 min. After four retries none are scheduled until a successful
     * registration sets retryCount back to 0.
     */
    private val retryDelays = longArrayOf(
        15_000L,
        45_000L,
        120_000L,
        300_000L
    )

    /**
     * Keeps at most one retry callback pending, so failures that happen together share the same
     * retry.
     */
    private var retryScheduled = false
    private var retryCount = 0
    /**
     * Stops a second token request from starting while one is still running.
     */
    private var fetching = false
    /**
     * Holds the start time of the last request that was allowed, authenticated or not, and drives
     * the 30-second throttle.
     */
    private var lastFetchAt = 0L
    /**
     * Together with the two pending fields, this gives registration a queue one entry deep: one
     * request in flight and at most one waiting.
     */
    private var registering = false
    private var pendingRegistrationToken: String? = null
    private var pendingRegistrationCustomer: String? = null

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            "garnotec_prefs",
            Context.MODE_PRIVATE
        )
    }

    /**
     * Overwrites the single "fcm_status" entry on every call, so preferences keep only the latest
     * state, while the log keeps the full history.
     */
    private fun status(context: Context, message: String) {
        prefs(context)
            .edit()
            .putString(
                "fcm_status",
                message
            )
            .apply()

        Logger.log(
            context,
            "FCM: $message"
        )
    }

    /**
     * A call is ignored while a retry is already pending or once all four delays have been used.
     */
    private fun scheduleRetry(context: Context) {
        val appContext = context.applicationContext

        synchronized(lock) {
            if (retryScheduled ||
                retryCount >= retryDelays.size
            ) {
                return
            }

            val delay =
                retryDelays[retryCount]

            retryCount += 1
            retryScheduled = true

            // The flag is cleared before fetching so that a failure in this fetch can schedule the
            // next retry. The fetch is authenticated, so the 30-second throttle does not apply,
            // and it is skipped if the customer has logged out meanwhile.
            handler.postDelayed({
                synchronized(lock) {
                    retryScheduled = false
                }

                if (
                    !CustomerSession.hasSession(
                        appContext
                    )
                ) {
                    return@postDelayed
                }

                fetchToken(
                    appContext,
                    authenticated = true
                )
            }, delay)
        }
    }

    @Synchronized
    fun syncToken(context: Context) {
        fetchToken(
            context.applicationContext,
            authenticated = false
        )
    }

    fun syncCurrentTokenToCustomer(
        context: Context
    ) {
        val appContext =
            context.applicationContext

        // Without a session this returns without setting a status or scheduling a retry.
        if (!CustomerSession.hasSession(
                appContext
            )
        ) {
            return
        }

        fetchToken(
            appContext,
            authenticated = true
        )
    }

    private fun fetchToken(
        context: Context,
        authenticated: Boolean
    ) {
        val now = System.currentTimeMillis()

        // Checking and setting fetching in one block means that of two concurrent callers, only
        // one starts a request.
        synchronized(lock) {
            if (fetching) {
                return
            }

            // Unauthenticated requests are throttled to one every 30 seconds
            if (!authenticated &&
                now - lastFetchAt < 30_000L
            ) {
                return
            }

            fetching = true
            lastFetchAt = now
        }

        try {
            if (FirebaseApp.getApps(
                    context
                ).isEmpty()
            ) {
                // fetching has to be cleared before scheduleRetry, otherwise the retried fetch
                // would return at once.
                synchronized(lock) {
                    fetching = false
                }

                status(
                    context,
                    "Firebase not initialized"
                )

                scheduleRetry(context)
                return
            }

            status(
                context,
                "Requesting Firebase token"
            )

            // The listener sets this flag as its first step, so the timeout callback does nothing
            // once Firebase has answered.
            val answered =
                AtomicBoolean(false)

            // Give up waiting on Firebase after 60 seconds and retry later
            handler.postDelayed({
                if (!answered.get()) {
                    synchronized(lock) {
                        fetching = false
                    }

                    status(
                        context,
                        "No answer from Firebase after 60 seconds"
                    )

                    scheduleRetry(context)
                }
            },
                60_000L
            )

            FirebaseMessaging
                .getInstance()
                .token
                .addOnCompleteListener { task ->
                    answered.set(true)

                    synchronized(lock) {
                        fetching = false
                    }

                    if (!task.isSuccessful) {
                        val error =
                            task.exception

                        // Example: an exception of type IOException with message "X" becomes
                        // "IOException: X". The message is cut to 120 characters, and a task
                        // without an exception is reported as "UnknownFirebaseError".
                        val reason =
                            if (error == null) {
                                "UnknownFirebaseError"
                            } else {
                                "${
                                    error.javaClass
                                        .simpleName
                                }: ${
                                    error.message
                                        .orEmpty()
                                        .take(120)
                                }"
                            }

                        status(
                            context,
                            "Token fetch failed: $reason"
                        )

                        scheduleRetry(context)
                        return@addOnCompleteListener
                    }

                    val token =
                        task.result
                            ?.trim()
                            .orEmpty()

                    if (token.isEmpty()) {
                        status(
                            context,
                            "Firebase token missing"
                        )

                        scheduleRetry(context)
                        return@addOnCompleteListener
                    }

                    // The token is stored before registration so that a later call to
                    // syncStoredTokenToCustomer with no argument can use it.
                    prefs(context)
                        .edit()
                        .putString(
                            "fcm_token",
                            token
                        )
                        .apply()

                    status(
                        context,
                        "Firebase token ready"
                    )

                    syncStoredTokenToCustomer(
                        context,
                        token
                    )
                }
        } catch (error: Exception) {
            synchronized(lock) {
                fetching = false
            }

            status(
                context,
                "Firebase exception: ${
                    error.javaClass.simpleName
                }"
            )

            scheduleRetry(context)
        }
    }

    fun syncStoredTokenToCustomer(
        context: Context,
        suppliedFcmToken: String? = null
    ) {
        val appContext =
            context.applicationContext

        // A supplied token is used only if it is not blank after trimming. Otherwise the stored
        // token is used, so passing "  " falls back to preferences.
        val fcmToken =
            suppliedFcmToken
                ?.trim()
                ?.takeIf {
                    it.isNotEmpty()
                }
                ?: prefs(
                    appContext
                ).getString(
                    "fcm_token",
                    ""
                )
                    .orEmpty()
                    .trim()

        if (fcmToken.isEmpty()) {
            status(
                appContext,
                "FCM token unavailable"
            )

            // The retry triggers a new fetch, which can fill in the missing token.
            scheduleRetry(
                appContext
            )
            return
        }

        val customerToken =
            (CustomerSession.getToken(
                appContext
            ) ?: "")
                .trim()

        // With no customer logged in, registration is skipped silently and no retry is scheduled.
        if (customerToken.isEmpty()) {
            return
        }

        // While a registration runs, only the latest request is queued
        synchronized(lock) {
            // Each call made while a registration is running overwrites the queued pair, so only
            // the newest token and customer are kept.
            if (registering) {
                pendingRegistrationToken =
                    fcmToken
                pendingRegistrationCustomer =
                    customerToken
                return
            }

            registering = true
        }

        // The network call runs on a new thread so it never blocks the caller, which may be the
        // main thread.
        Thread {
            try {
                val result =
                    ApiClient
                        .customerRegisterFcmToken(
                            customerToken,
                            fcmToken
                        )

                val currentToken =
                    CustomerSession
                        .getToken(
                            appContext
                        )
                        ?.trim()
                        .orEmpty()

                // The customer changed while the request was running
                if (currentToken != customerToken) {
                    // The answer is thrown away with no status and no retry, but the finally block
                    // still runs and releases registering.
                    return@Thread
                }

                if (
                    result != null &&
                    result.optBoolean(
                        "success",
                        false
                    )
                ) {
                    status(
                        appContext,
                        "FCM registered"
                    )

                    synchronized(lock) {
                        // Resetting the counter gives later failures the full retry schedule
                        // again, starting from 15 s.
                        retryCount = 0
                    }
                } else {
                    // The server's "error" field is cut to 60 characters. A response without that
                    // field gives "unknown_error", and a null response gives "no_response".
                    val reason =
                        result
                            ?.optString(
                                "error",
                                "unknown_error"
                            )
                            ?.take(60)
                            ?: "no_response"

                    status(
                        appContext,
                        "Registration failed: $reason"
                    )

                    scheduleRetry(
                        appContext
                    )
                }
            } catch (error: Exception) {
                status(
                    appContext,
                    "Registration exception: ${
                        error.javaClass
                            .simpleName
                    }"
                )

                scheduleRetry(
                    appContext
                )
            } finally {
                val queuedToken: String?
                val queuedCustomer: String?

                synchronized(lock) {
                    // Clearing registering and taking the queued pair in one locked step means a
                    // request queued just before this point is taken here instead of being lost.
                    registering = false
                    queuedToken =
                        pendingRegistrationToken
                    queuedCustomer =
                        pendingRegistrationCustomer
                    pendingRegistrationToken =
                        null
                    pendingRegistrationCustomer =
                        null
                }

                val expectedCustomer =
                    (CustomerSession.getToken(
                        appContext
                    ) ?: "")
                        .trim()

                // The queued request is replayed only if it was made for the customer who is still
                // logged in. The recursive call starts a new thread instead of looping on this
                // one.
                if (
                    queuedToken != null &&
                    queuedCustomer ==
                    expectedCustomer &&
                    expectedCustomer
                        .isNotEmpty()
                ) {
                    syncStoredTokenToCustomer(
                        appContext,
                        queuedToken
                    )
                }
            }
        }.start()
    }
}
