package com.garnotec.app

import android.app.Activity
import garnotec.app.transfer.AuthorizationResult
import garnotec.app.transfer.LocalTransferAuthorizer
import garnotec.app.transfer.TransferRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The local gate for airtime transfers: the device's own check (biometrics or screen lock) through
 * TeleclaspSecurity, opened on the main thread. Success authorizes; any failure carries its reason.
 */
class DeviceTransferAuthorizer(private val activity: Activity) : LocalTransferAuthorizer {
    override suspend fun authorize(request: TransferRequest): AuthorizationResult =
        withContext(activity.mainExecutor.asCoroutineDispatcher()) {
            suspendCancellableCoroutine { continuation ->
                TeleclaspSecurity.authenticateSensitiveAction(
                    activity,
                    "airtime transfer",
                    onSuccess = { continuation.resume(AuthorizationResult.Authorized) },
                    onFailure = { continuation.resume(AuthorizationResult.Failed(it)) },
                )
            }
        }
}
