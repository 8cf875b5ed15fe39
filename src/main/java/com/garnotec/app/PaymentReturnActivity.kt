/*
 * Has no layout of its own and acts only as a payment return link handler: it checks the incoming
 * URI, forwards to WalletActivity when the link matches, and finishes itself on every path.
 */
package com.garnotec.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class PaymentReturnActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, handleIntent would still read the link that first created the
        // activity.
        setIntent(intent)
        handleIntent()
    }

    private fun handleIntent() {
        val data: Uri? = intent?.data
        val isValidReturn = data != null &&
            data.scheme == "https" &&
            data.host == "app-host.example" &&
            data.path == "/garnotec/app/payment-return"

        if (!isValidReturn || data == null) {
            finish()
            return
        }

        val paymentUid = data.getQueryParameter("payment_uid")?.trim().orEmpty()
        // An id that fails the PAY_ plus 32 lowercase hex check is dropped, but the wallet still
        // opens with from_payment_return set.
        val validPaymentUid = paymentUid.matches(Regex("^PAY_[a-f0-9]{32}$"))

        val walletIntent = Intent(this, WalletActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running WalletActivity and removes the activities
            // above it, instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("from_payment_return", true)
            if (validPaymentUid) {
                putExtra("payment_uid", paymentUid)
            }
        }

        startActivity(walletIntent)
        finish()
    }
}
