package com.garnotec.app

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the hosted checkout page (extra "url", already checked by AddMoneyActivity) in a WebView
 * and finishes when the page reaches the app's payment-return link; AddMoneyActivity then
 * re-checks the payment on resume.
 */
class TcCheckoutActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // The request form of this callback passes its URL here on every API level.
        web.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (uri.scheme != "https" || uri.host != "app-host.example" || uri.path != "/garnotec/app/payment-return") return false
                finish()
                return true
            }
        }
        setContentView(web)
        web.loadUrl(intent.getStringExtra("url").orEmpty())
    }
}
