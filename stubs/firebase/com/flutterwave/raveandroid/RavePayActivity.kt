// Stand-in for RavePayActivity, the payment screen of Flutterwave's rave-android card-payment SDK
// (served from JitPack, which can't be had here). No card can be charged here, so it answers at
// once, unpaid: RESULT_CANCELLED with a reply for the request's txRef whose status is "cancelled"
// and that carries no transaction id. Only tests may set answerPaid, to get the SDK's successful
// reply (RESULT_SUCCESS, status "successful", a numeric id) instead.
package com.flutterwave.raveandroid

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.security.SecureRandom
import org.json.JSONObject

class RavePayActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = JSONObject().put("txRef", intent.getStringExtra("txRef").orEmpty())
            .put("amount", intent.getDoubleExtra("amount", 0.0)).put("currency", intent.getStringExtra("currency").orEmpty())
        val reply = if (answerPaid) JSONObject().put("status", "success").put("message", "Charge successful")
            .put("data", data.put("status", "successful").put("id", 1_000_000 + SecureRandom().nextInt(9_000_000)))
        else JSONObject().put("status", "cancelled").put("message", "No card was charged.").put("data", data.put("status", "cancelled"))
        setResult(if (answerPaid) RESULT_SUCCESS else RESULT_CANCELLED, Intent().putExtra("response", reply.toString()))
        finish()
    }

    companion object {
        const val RESULT_SUCCESS = 111
        const val RESULT_CANCELLED = 333

        /** Tests only: makes the stand-in answer as if the card was charged. */
        @JvmStatic var answerPaid = false
    }
}
