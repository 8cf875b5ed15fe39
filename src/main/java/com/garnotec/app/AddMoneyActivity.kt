/*
 * Runs a wallet-funding screen that rebuilds its whole view tree from private fields whenever
 * state changes, since buildUi reads the va* flags and paymentMethod on every pass. On create it
 * fetches the customer's dedicated bank account, and the card offers to create one if none exists.
 * A separate funding path posts an amount to the API, opens the returned checkout page, and
 * re-checks the payment each time the screen resumes. Network calls run on plain threads and
 * change fields only inside runOnUiThread, so all state changes and rebuilds happen on the main
 * thread.
 */
package com.garnotec.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.security.SecureRandom
import java.util.Locale

import org.json.JSONObject

class AddMoneyActivity : Activity() {
    private lateinit var amountInput: EditText
    private lateinit var statusText: TextView
    private lateinit var continueButton: Button
    /**
     * Selected funding method: rows built by paymentMethodCard set it, and initializeFunding sends
     * it to the API; it starts as "card".
     */
    private var paymentMethod = "card"
    /**
     * Set while a funding create or status request is in flight; it blocks a second request and
     * stops onResume from starting an overlapping status check.
     */
    private var requestRunning = false
    /**
     * Set only after a checkout URL passes validation; while it is non-null, every onResume polls
     * its status, and a failed, cancelled or expired result clears it.
     */
    private var currentPaymentUid: String? = null
    private var currentIdempotencyKey: String? = null
    /**
     * These four flags drive the three states of dedicatedAccountCard: not loaded (loading text),
     * loaded without an account (create button), and loaded with an account (details).
     */
    private var vaLoading = false
    private var vaCreating = false
    private var vaLoaded = false
    private var vaExists = false
    private var vaNumber = ""
    private var vaName = ""
    private var vaBank = "Paga"
    private var vaStatus = ""
    private var savedAmount = ""

    /**
     * Converts dp to whole pixels by truncation, for example dp(20) at density 2.75 gives 55.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    /**
     * Builds a rounded rectangle; the radius is given in dp, and the stroke is always 1dp wide and
     * drawn only when a colour is passed.
     */
    private fun bg(color: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        if (stroke != null) setStroke(dp(1), stroke)
    }

    /**
     * The view is built once with the account still unloaded, so it shows a placeholder;
     * loadVirtualAccount then rebuilds it as results arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildUi()
        loadVirtualAccount()
    }

    /**
     * Returning from the checkout activity lands here, so a pending payment is verified without
     * any user action.
     */
    override fun onResume() {
        super.onResume()
        if (currentPaymentUid != null && !requestRunning) checkPaymentStatus()
    }

    private fun buildUi() {
        // The isInitialized check avoids reading the lateinit field before it has been assigned,
        // which would throw.
        if (::amountInput.isInitialized) savedAmount = amountInput.text.toString()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(20))
            setBackgroundColor(0xFFF6F7FB.toInt())
        }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@AddMoneyActivity).apply { text = "‹"; textSize = 34f; setTextColor(Color.parseColor("#111827")); setPadding(0,0,dp(16),0); setOnClickListener { finish() } })
            addView(TextView(this@AddMoneyActivity).apply { text = "Add money"; textSize = 23f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.parseColor("#111827")) })
        })
        root.addView(TextView(this).apply { text = "Fund your Billam Wallet securely."; textSize = 12f; setTextColor(Color.parseColor("#7C8495")); setPadding(0,dp(5),0,dp(24)) })

        root.addView(sectionLabel("BANK TRANSFER"))
        root.addView(dedicatedAccountCard())
        root.addView(sectionLabel("PAY WITH CARD", dp(22)))
        root.addView(paymentMethodCard("Debit / Credit Card", "Pay on Flutterwave's secure checkout", "card"))
        root.addView(spacer(12))
        root.addView(EditText(this).apply { hint = "Amount in naira"; inputType = InputType.TYPE_CLASS_NUMBER; setText(savedAmount); textSize = 16f; background = bg(Color.WHITE, 14, 0xFFE7EAF0.toInt()); setPadding(dp(16), dp(13), dp(16), dp(13)) }.also { amountInput = it })
        root.addView(spacer(12))
        root.addView(Button(this).apply { text = "Continue to secure checkout"; isAllCaps = false; isEnabled = !requestRunning; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE); background = bg(0xFF0F1724.toInt(), 14); setOnClickListener { initializeFunding() } }.also { continueButton = it })
        // A rebuild keeps the last status message.
        root.addView(TextView(this).apply { text = if (::statusText.isInitialized) statusText.text else ""; textSize = 12f; setTextColor(0xFF4B5563.toInt()); setPadding(0,dp(10),0,0) }.also { statusText = it })

        root.addView(TextView(this).apply { text = "HOW TO ADD MONEY"; textSize = 11f; letterSpacing = .10f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF667085.toInt()); setPadding(0,dp(20),0,dp(10)) })
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; background = TcUi.rect(this@AddMoneyActivity, Color.WHITE, 18, 0xFFE7EAF0.toInt(), 1)
            setPadding(dp(18), dp(16), dp(18), dp(16))
            addView(TextView(this@AddMoneyActivity).apply { text = "1. Copy your dedicated account number.\n2. Open your banking app and make a transfer.\n3. Your Billam wallet updates after confirmation."; textSize = 14f; setTextColor(0xFF151A2B.toInt()); setLineSpacing(dp(6).toFloat(), 1f) })
        })
        // The ScrollView is recreated on every rebuild, so the scroll position is not kept across
        // state changes.
        val scroll = ScrollView(this).apply { isFillViewport = true; addView(root) }
        // The content is wrapped by TcUi.wrapWithTabs with three labels and index 0, and the
        // callback passes the chosen value to TcNav.go.
        setContentView(TcUi.wrapWithTabs(this, scroll, listOf("Bank","Card","Billam"), 0) { TcNav.go(this, it) })
    }

    private fun sectionLabel(text: String, topPadding: Int = 0) = TextView(this).apply {
        this.text = text; textSize = 10f; letterSpacing = .10f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF7C8495.toInt()); setPadding(0,topPadding,0,dp(11))
    }

    private fun dedicatedAccountCard(): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = bg(Color.WHITE, 22, 0xFFE7EAF0.toInt())
            setPadding(dp(18), dp(14), dp(18), dp(14))
            elevation = dp(1).toFloat()
            // An early return from the apply block ends the card after the placeholder, and the
            // same pattern ends the no-account branch below.
            if (!vaLoaded) {
                addView(TextView(this@AddMoneyActivity).apply {
                    text = if (vaLoading) "Loading your dedicated account…" else "Preparing your account…"
                    textSize = 12f; setTextColor(0xFF667085.toInt())
                })
                return@apply
            }
            if (!vaExists) {
                addView(TextView(this@AddMoneyActivity).apply {
                    text = "Get your dedicated account"
                    textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF111827.toInt())
                })
                addView(TextView(this@AddMoneyActivity).apply {
                    text = "Create a reusable Paga account for your Billam Wallet. Transfer from any Nigerian bank and your wallet is credited automatically."
                    textSize = 11f; setTextColor(0xFF667085.toInt()); setPadding(0,dp(8),0,dp(14))
                })
                addView(TextView(this@AddMoneyActivity).apply {
                    text = "✓ Reusable account\n✓ Available 24/7\n✓ Automatic wallet credit"
                    textSize = 11f; setTextColor(0xFF159765.toInt()); setPadding(0,0,0,dp(14))
                })
                addView(Button(this@AddMoneyActivity).apply {
                    // While creation runs, the button shows progress and is disabled, and the
                    // rebuild in createVirtualAccount restores it.
                    text = if (vaCreating) "Creating account…" else "Create My Account"
                    isAllCaps = false
                    isEnabled = !vaCreating
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(Color.WHITE)
                    background = bg(0xFF0F1724.toInt(), 14)
                    setOnClickListener { createVirtualAccount() }
                })
                return@apply
            }
            addView(TextView(this@AddMoneyActivity).apply {
                text = "YOUR DEDICATED ACCOUNT"; textSize = 9f; letterSpacing = .10f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF7C8495.toInt())
            })
            addView(TextView(this@AddMoneyActivity).apply {
                // Tapping the large account number copies it, just like the Copy Account button.
                text = vaNumber; textSize = 25f; letterSpacing = .08f; gravity = Gravity.CENTER_HORIZONTAL; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF0F1724.toInt()); setPadding(0,dp(14),0,dp(14)); setOnClickListener { copyVirtualAccount() }
            })
            addView(TextView(this@AddMoneyActivity).apply {
                text = "$vaBank\n$vaName"; textSize = 12f; gravity = Gravity.CENTER_HORIZONTAL; setTextColor(0xFF4B5563.toInt()); setPadding(0,0,0,dp(14))
            })
            addView(TextView(this@AddMoneyActivity).apply {
                // The status is compared ignoring case, so "ACTIVE" also counts; any other value
                // is shown as-is in red, and a blank one shows "Unavailable".
                text = if (vaStatus.equals("active", true)) "● Active · Ready to receive transfers" else "● ${vaStatus.ifBlank { "Unavailable" }}"
                textSize = 10f; gravity = Gravity.CENTER_HORIZONTAL; setTypeface(typeface, Typeface.BOLD); setTextColor(if (vaStatus.equals("active", true)) 0xFF159765.toInt() else 0xFFB42318.toInt()); setPadding(0,0,0,dp(15))
            })
            addView(LinearLayout(this@AddMoneyActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(Button(this@AddMoneyActivity).apply { text = "Copy Account"; isAllCaps = false; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF0F1724.toInt()); background = bg(0xFFFFF1E8.toInt(), 13); setOnClickListener { copyVirtualAccount() } }, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginEnd = dp(5) })
                addView(Button(this@AddMoneyActivity).apply { text = "Share"; isAllCaps = false; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF0F1724.toInt()); background = bg(0xFFFFF1E8.toInt(), 13); setOnClickListener { shareVirtualAccount() } }, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginStart = dp(5) })
            })
            addView(TextView(this@AddMoneyActivity).apply {
                text = "Transfer NGN from any Nigerian bank. Your Billam Wallet updates automatically after confirmation."
                textSize = 10f; gravity = Gravity.CENTER; setTextColor(0xFF7C8495.toInt()); setPadding(dp(4),dp(14),dp(4),0)
            })
        }
    }

    private fun loadVirtualAccount() {
        // Prevents parallel fetches; the flag is cleared only on the UI thread once the response
        // is handled.
        if (vaLoading) return
        val token = CustomerSession.getToken(this)
        // Without a token, the account is marked loaded but absent and no request is made.
        if (token.isNullOrBlank()) { vaLoaded = true; vaExists = false; buildUi(); return }
        // The rebuild here switches the placeholder text to the loading message before the thread
        // starts.
        vaLoading = true; buildUi()
        val activity = this
        Thread {
            val response = ApiClient.getVirtualAccount(token)
            runOnUiThread {
                vaLoading = false
                // A missing response and success=false are handled the same way: the account stays
                // unloaded and a toast asks the user to retry.
                if (response != null && response.optBoolean("success", false)) {
                    val account = response.optJSONObject("virtual_account")
                    // The account counts as present only when the nested object exists and its
                    // "exists" flag is true; otherwise the card offers creation.
                    vaExists = account?.optBoolean("exists", false) == true
                    if (vaExists) {
                        vaNumber = account?.optString("account_number", "") ?: ""
                        vaName = account?.optString("account_name", "") ?: ""
                        vaBank = account?.optString("bank_name", "Paga") ?: ""
                        vaStatus = account?.optString("status", "") ?: ""
                    }
                    vaLoaded = true
                } else {
                    vaLoaded = false
                    Toast.makeText(activity, "Unable to load dedicated account. Please try again.", Toast.LENGTH_SHORT).show()
                }
                buildUi()
            }
        }.start()
    }

    private fun createVirtualAccount() {
        // Creation is refused while a funding request is running, as well as while a previous
        // creation is still running.
        if (vaCreating || requestRunning) return
        val token = CustomerSession.getToken(this)
        if (token.isNullOrBlank()) { Toast.makeText(this, "Please sign in again.", Toast.LENGTH_SHORT).show(); return }
        vaCreating = true; buildUi()
        val activity = this
        Thread {
            val response = ApiClient.createVirtualAccount(token)
            runOnUiThread {
                vaCreating = false
                if (response != null && response.optBoolean("success", false)) {
                    val account = response.optJSONObject("virtual_account")
                    // Even on success, the details are applied only when the server reports
                    // exists=true, and the "created" flag only chooses between the two success
                    // toasts.
                    if (account?.optBoolean("exists", false) == true) {
                        vaExists = true; vaLoaded = true
                        vaNumber = account.optString("account_number", "")
                        vaName = account.optString("account_name", "")
                        vaBank = account.optString("bank_name", "Paga")
                        vaStatus = account.optString("status", "")
                        Toast.makeText(activity, if (response.optBoolean("created", false)) "Dedicated account created." else "Dedicated account loaded.", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(activity, "Unable to load the account details.", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // A server-supplied message is shown when present; a null response or a blank
                    // message falls back to the generic text.
                    val message = response?.optString("message", "") ?: ""
                    Toast.makeText(activity, message.ifBlank { "Unable to create dedicated account." }, Toast.LENGTH_LONG).show()
                }
                buildUi()
            }
        }.start()
    }

    /**
     * Does nothing until an account number has been loaded, so an empty clip is never written.
     */
    private fun copyVirtualAccount() {
        if (vaNumber.isBlank()) return
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Billam account number", vaNumber))
        Toast.makeText(this, "Account number copied.", Toast.LENGTH_SHORT).show()
    }

    private fun shareVirtualAccount() {
        if (vaNumber.isBlank()) return
        // trimIndent strips the common leading whitespace, so the shared text starts flush left
        // with a blank line after the heading.
        val details = """
            TeleClasp Wallet Funding

            Account number: $vaNumber
            Bank: $vaBank
            Account name: $vaName
            """.trimIndent()
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, details)
        }
        // A chooser is always shown, so the user picks the target app each time.
        startActivity(Intent.createChooser(intent, "Share account details"))
    }

    private fun spacer(height: Int) = View(this).apply { layoutParams = LinearLayout.LayoutParams(1, dp(height)) }
    /**
     * Builds a selectable row: the filled dot and the tinted background mark it when paymentMethod
     * equals method.
     */
    private fun paymentMethodCard(title: String, subtitle: String, method: String): LinearLayout {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16), dp(15), dp(16), dp(15)); isClickable = true
        }
        val dot = TextView(this).apply { text = if (paymentMethod == method) "●" else "○"; textSize = 17f; setTextColor(0xFF159765.toInt()); setPadding(0,0,dp(13),0) }
        row.addView(dot)
        row.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@AddMoneyActivity).apply { text = title; textSize = 12f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF111827.toInt()) })
            addView(TextView(this@AddMoneyActivity).apply { text = subtitle; textSize = 10f; setTextColor(0xFF7C8495.toInt()); setPadding(0, dp(3),0,0) })
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Selecting a row rebuilds the whole screen, so every row redraws its selected or
        // unselected look from the new paymentMethod.
        row.setOnClickListener { paymentMethod = method; buildUi() }
        dot.text = if (paymentMethod == method) "●" else "○"
        row.background = bg(if (paymentMethod == method) 0xFFF0F8F4.toInt() else Color.WHITE, 16, if (paymentMethod == method) 0xFF78C5A5.toInt() else 0xFFE5E7EB.toInt())
        return row
    }

    private fun initializeFunding() {
        if (requestRunning) return
        // Commas are stripped before parsing, so "1,500" becomes 1500 and then 150000 kobo;
        // decimals such as "100.50" fail to parse and get the minimum-amount message.
        val amount = amountInput.text.toString().replace(",", "").trim().toLongOrNull()
        // The accepted range is 100 to 1,000,000 naira inclusive, checked before the kobo
        // conversion.
        if (amount == null || amount < 100L) { Toast.makeText(this, "Minimum amount is ₦100.", Toast.LENGTH_SHORT).show(); return }
        if (amount > 1_000_000L) { Toast.makeText(this, "Amount is above the current funding limit.", Toast.LENGTH_SHORT).show(); return }
        // Amount is sent in minor units (kobo).
        val amountKobo = try { Math.multiplyExact(amount, 100L) } catch (_: ArithmeticException) { Toast.makeText(this, "Invalid amount.", Toast.LENGTH_SHORT).show(); return }
        val token = CustomerSession.getToken(this)
        if (token.isNullOrBlank()) { Toast.makeText(this, "Please sign in again.", Toast.LENGTH_SHORT).show(); return }
        // The same key is reused for retries until the payment reaches a final state.
        if (currentIdempotencyKey == null) currentIdempotencyKey = secureIdempotencyKey("android")
        // The button is disabled and requestRunning is set before the thread starts, and both are
        // reset on the UI thread before the response is handled.
        requestRunning = true
        continueButton.isEnabled = false
        statusText.text = "Creating secure payment…"
        Thread {
            val response = ApiClient.initializeWalletFunding(token, amountKobo, paymentMethod, currentIdempotencyKey!!)
            runOnUiThread { requestRunning = false; continueButton.isEnabled = true; handleInitialization(response) }
        }.start()
    }

    private fun handleInitialization(response: JSONObject?) {
        // A null response, meaning no usable reply, is treated the same as success=false.
        if (response == null || !response.optBoolean("success", false)) { statusText.text = "Unable to create payment. Please try again."; return }
        val payment = response.optJSONObject("payment") ?: run { statusText.text = "Invalid payment response."; return }
        val paymentUid = payment.optString("payment_uid", "")
        val checkoutUrl = payment.optString("checkout_url", "")
        // Both the payment id and the checkout URL are required, because the id is needed later
        // for status checks and the URL is needed to open checkout.
        if (paymentUid.isBlank() || checkoutUrl.isBlank()) { statusText.text = "Secure checkout is not available."; return }
        val uri = try { Uri.parse(checkoutUrl) } catch (_: Exception) { null }
        // Lowercasing with Locale.ROOT keeps the host comparison independent of the device
        // language.
        val host = uri?.host?.lowercase(Locale.ROOT).orEmpty()
        // Only HTTPS checkout pages on the payment provider's hosts are opened.
        val allowedHosts = setOf("checkout.flutterwave.com", "checkout-v2.dev-flutterwave.com")
        // The URL is rejected if it does not parse, is not https, or has a host that is not an
        // exact entry in allowedHosts, so subdomains are rejected too; in that case
        // currentPaymentUid stays unset and nothing is polled.
        if (uri == null || uri.scheme != "https" || host !in allowedHosts) { statusText.text = "Unsafe checkout response blocked."; return }
        // The uid is stored before the checkout activity is launched, so the onResume that follows
        // the checkout polls it.
        currentPaymentUid = paymentUid
        statusText.text = "Opening secure checkout…"
        try {
            startActivity(Intent(this, TcCheckoutActivity::class.java).putExtra("url", checkoutUrl))
        } catch (_: Exception) { statusText.text = "Unable to open secure checkout." }
    }

    /**
     * Called from onResume; it needs both a stored payment uid and a token, and returns silently
     * if either is missing.
     */
    private fun checkPaymentStatus() {
        val uid = currentPaymentUid ?: return
        val token = CustomerSession.getToken(this) ?: return
        requestRunning = true
        statusText.text = "Verifying payment securely…"
        val activity = this
        Thread {
            val response = ApiClient.getWalletFundingStatus(token, uid)
            runOnUiThread {
                requestRunning = false
                // A null response, a missing payment object or a missing status all reach the else
                // branch, which keeps the uid so the next resume checks again.
                val status = response?.optJSONObject("payment")?.optString("status", "")
                when (status) {
                    "credited" -> {
                        statusText.text = "Money added successfully."
                        Toast.makeText(activity, "Wallet funded successfully.", Toast.LENGTH_LONG).show()
                        // RESULT_OK lets the calling screen know the wallet was credited before
                        // this activity closes.
                        setResult(RESULT_OK)
                        finish()
                    }
                    "verified", "pending", "processing", "created" -> statusText.text = "Payment is being verified. You can return to Wallet and refresh."
                    "failed", "cancelled", "expired" -> {
                        statusText.text = "Payment was not completed."
                        // Clearing the uid and the idempotency key together makes the next attempt
                        // start a new payment with a new key, while non-final statuses keep both.
                        currentPaymentUid = null
                        currentIdempotencyKey = null
                    }
                    else -> statusText.text = "Payment status is still pending."
                }
            }
        }.start()
    }

    /**
     * Builds the key from 16 random bytes as lowercase hex, giving 32 hex characters; with the
     * "android" prefix it is 40 characters long.
     */
    private fun secureIdempotencyKey(prefix: String): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // Masking with 0xff turns signed bytes into 0–255 before formatting, so a byte of -1
        // becomes "ff" and not a negative number.
        val hex = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return prefix + "-" + hex
    }
}
