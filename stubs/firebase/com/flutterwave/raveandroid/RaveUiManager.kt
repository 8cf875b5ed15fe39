// Stand-in for RaveUiManager of Flutterwave's rave-android card-payment SDK (served from JitPack,
// which can't be had here). Only the builder calls TcFlutterwaveActivity makes: initialize() opens
// the stand-in's payment screen (RavePayActivity) for result, and its reply comes back to the
// calling activity's onActivityResult in the extra "response", as with the SDK.
package com.flutterwave.raveandroid

import android.app.Activity
import android.content.Intent

class RaveUiManager(private val activity: Activity) {
    private val intent = Intent(activity, RavePayActivity::class.java)

    fun setAmount(amount: Double) = apply { intent.putExtra("amount", amount) }
    fun setCurrency(currency: String) = apply { intent.putExtra("currency", currency) }
    fun setEmail(email: String) = apply { intent.putExtra("email", email) }
    fun setfName(fName: String) = apply { intent.putExtra("fName", fName) }
    fun setlName(lName: String) = apply { intent.putExtra("lName", lName) }
    fun setPublicKey(publicKey: String) = apply { intent.putExtra("publicKey", publicKey) }
    fun setEncryptionKey(encryptionKey: String) = apply { intent.putExtra("encryptionKey", encryptionKey) }
    fun setTxRef(txRef: String) = apply { intent.putExtra("txRef", txRef) }
    fun acceptCardPayments(accept: Boolean) = apply { intent.putExtra("acceptCardPayments", accept) }

    fun initialize() = activity.startActivityForResult(intent, 4100)
}
