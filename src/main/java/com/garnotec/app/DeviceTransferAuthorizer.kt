package com.garnotec.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import garnotec.app.transfer.AuthorizationResult
import garnotec.app.transfer.LocalTransferAuthorizer
import garnotec.app.transfer.TransferRequest
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The local gate for airtime transfers: the device's own check (biometrics or screen lock) through
 * TeleclaspSecurity, opened on the main thread. Success authorizes; any failure carries its reason.
 */
class DeviceTransferAuthorizer(private val activity: Activity) : LocalTransferAuthorizer {
    override suspend fun authorize(request: TransferRequest): AuthorizationResult =
        withContext(Executor { Handler(Looper.getMainLooper()).post(it) }.asCoroutineDispatcher()) {
            suspendCancellableCoroutine { continuation ->
                pending = continuation
                TeleclaspSecurity.authenticateSensitiveAction(
                    activity,
                    "airtime transfer",
                    onSuccess = { continuation.resume(AuthorizationResult.Authorized) },
                    onFailure = { continuation.resume(AuthorizationResult.Failed(it)) },
                )
            }
        }

    companion object {
        /** The check waiting on the device-credential screen, whose answer reaches only MainActivity.onActivityResult. */
        private var pending: CancellableContinuation<AuthorizationResult>? = null

        fun credentialResult(confirmed: Boolean) {
            if (pending?.isActive == true) pending?.resume(if (confirmed) AuthorizationResult.Authorized else AuthorizationResult.Failed("Device security was not confirmed."))
            pending = null
        }
    }
}
