package com.garnotec.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.flutterwave.raveandroid.RaveUiManager

/**
 * Runs one card payment through the Flutterwave SDK for TcCardActivity (request code 7421), with
 * the payment's amount_minor, tx_ref, customer and SDK keys from the extras. It answers RESULT_OK
 * with "transaction_id" only when TcFlutterwaveResult accepts the SDK's reply for this tx_ref;
 * anything else answers RESULT_CANCELED, and TcCardActivity then asks the server.
 */
class TcFlutterwaveActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity waits for the reply of the payment already open.
        if (savedInstanceState != null) return
        RaveUiManager(this)
            .setAmount(intent.getLongExtra("amount_minor", 0L) / 100.0)
            .setCurrency("NGN")
            .setEmail(intent.getStringExtra("email").orEmpty())
            .setfName(intent.getStringExtra("first_name").orEmpty())
            .setlName(intent.getStringExtra("last_name").orEmpty())
            .setPublicKey(intent.getStringExtra("public_key").orEmpty())
            .setEncryptionKey(intent.getStringExtra("encryption_key").orEmpty())
            .setTxRef(intent.getStringExtra("tx_ref").orEmpty())
            .acceptCardPayments(true)
            .initialize()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result = TcFlutterwaveResult.parse(data?.getStringExtra("response"), intent.getStringExtra("tx_ref").orEmpty())
        if (result != null) setResult(RESULT_OK, Intent().putExtra("transaction_id", result.transactionId))
        finish()
    }
}
