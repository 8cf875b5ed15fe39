/*
 * Builds its views in code once, then routes each arriving intent through handle. With a
 * payment_uid, checkPayment fills the notice and then calls load; otherwise load runs directly.
 * load puts a skeleton in balanceHost and fetches on a background Thread. Back on the UI thread,
 * render replaces the skeleton and list, or showMessage clears them. The receiver registered
 * between onStart and onStop calls load again on each wallet-changed broadcast.
 */
package com.garnotec.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.garnotec.app.ui.TeleclaspSkeleton
import com.garnotec.app.ui.services.ServiceUi
import java.util.Locale
import org.json.JSONObject

/**
 * The wallet: the balance and the transactions from the server, newest first as the server sends
 * them, with a refresh control. A row opens TransactionDetailActivity. Opened from the payment
 * return link with a payment_uid, it first checks that funding payment's status. While shown it
 * refreshes on WalletEvents.ACTION_WALLET_CHANGED.
 */
class WalletActivity : Activity() {
    private val ink = Color.parseColor("#121826"); private val muted = Color.parseColor("#7B8496")
    private val border = Color.parseColor("#E7EAF0"); private val orange = Color.parseColor("#FF6418")
    private val green = Color.parseColor("#13986A")
    /**
     * balanceHost, notice and list are assigned in buildUi, which must run before load,
     * showMessage, render or checkPayment touches them.
     */
    private lateinit var balanceHost: FrameLayout
    private lateinit var notice: TextView
    private lateinit var list: LinearLayout

    private val walletChanged = object : BroadcastReceiver() {
        // A receiver registered without a handler runs onReceive on the main thread, so load can
        // touch views directly here.
        override fun onReceive(context: Context, intent: Intent) = load()
    }

    /**
     * Converts dp to pixels, truncating toward zero: at density 2.75, 14.dp() is 38.5 and becomes
     * 38.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()
    /**
     * A filled rounded rectangle whose radius is given in dp; when a stroke colour is passed, a 1
     * dp border is added.
     */
    private fun bg(color: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply { setColor(color); cornerRadius = radius.dp().toFloat(); if (stroke != null) setStroke(1.dp(), stroke) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // buildUi must come first, because handle reaches load and checkPayment, which write into
        // the views it creates.
        buildUi()
        handle(intent)
    }

    /** The payment return link reuses this activity (CLEAR_TOP | SINGLE_TOP). */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this link, so later reads of the activity's intent see
        // the latest payment_uid, not the launch one.
        setIntent(intent)
        handle(intent)
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(WalletEvents.ACTION_WALLET_CHANGED)
        // The RECEIVER_NOT_EXPORTED flag exists only from API 33 and keeps other apps' broadcasts
        // out; older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(walletChanged, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(walletChanged, filter)
    }

    override fun onStop() {
        // Paired with registration in onStart, so each start registers the receiver once and a
        // stopped activity no longer reloads on broadcasts.
        unregisterReceiver(walletChanged)
        super.onStop()
    }

    private fun handle(intent: Intent?) {
        val uid = intent?.getStringExtra("payment_uid")
        // A missing or blank payment_uid just loads; otherwise checkPayment loads after the status
        // reply, or at once when there is no token.
        if (uid.isNullOrBlank()) load() else checkPayment(uid)
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp(), 14.dp(), 20.dp(), 30.dp())
            setBackgroundColor(Color.parseColor("#F6F7FA"))
        }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = "‹"; textSize = 32f; gravity = Gravity.CENTER; setTextColor(ink); contentDescription = "Back"
                setOnClickListener { finish() }
            }, LinearLayout.LayoutParams(36.dp(), 44.dp()))
            // Width 0 with weight 1 lets the title fill the space between back and refresh; -2 is
            // WRAP_CONTENT.
            addView(TextView(context).apply { text = "Wallet"; textSize = 21f; setTypeface(typeface, Typeface.BOLD); setTextColor(ink) }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(context).apply {
                text = "↻ Refresh"; textSize = 11f; setTypeface(typeface, Typeface.BOLD); setTextColor(orange)
                background = bg(Color.parseColor("#FFF1E8"), 100); setPadding(12.dp(), 7.dp(), 12.dp(), 7.dp())
                setOnClickListener { load() }
            })
        })
        notice = TextView(this).apply {
            textSize = 11f; setTextColor(ink); background = bg(Color.WHITE, 14, border); setPadding(14.dp(), 11.dp(), 14.dp(), 11.dp())
            visibility = View.GONE
        }
        root.addView(notice, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 12.dp() })
        balanceHost = FrameLayout(this)
        root.addView(balanceHost, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 14.dp(); bottomMargin = 18.dp() })
        root.addView(TextView(this).apply { text = "TRANSACTIONS"; textSize = 9f; letterSpacing = .11f; setTypeface(typeface, Typeface.BOLD); setTextColor(muted) })
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 8.dp() })
        // isFillViewport stretches the column to at least the visible height when the content is
        // short.
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
    }

    /** Fetches the balance and the transactions; the skeleton shows until the reply. */
    private fun load() {
        // The skeleton goes in before the token check, so with no token showMessage clears it
        // again at once.
        balanceHost.removeAllViews()
        balanceHost.addView(TeleclaspSkeleton.walletLoading(this))
        val token = CustomerSession.getToken(this)
        if (token == null) { showMessage("Sign in again to view your wallet."); return }
        // getWallet blocks, so it runs on a plain Thread and views are touched only inside
        // runOnUiThread. Refresh taps during a load start further threads, and whichever reply
        // arrives last is what stays on screen.
        Thread {
            val reply = ApiClient.getWallet(token)
            runOnUiThread {
                // A null reply, success false, or a missing success key all count as failure; the
                // server's message is shown when non-blank, else the retry hint.
                if (reply?.optBoolean("success", false) == true) render(reply)
                else showMessage(reply?.optString("message")?.takeIf { it.isNotBlank() } ?: "Unable to load your wallet. Tap Refresh to try again.")
            }
        }.start()
    }

    private fun showMessage(message: String) {
        // Clears the balance card as well as the list, so no stale balance or rows remain beside
        // the message.
        balanceHost.removeAllViews()
        list.removeAllViews()
        list.addView(TextView(this).apply { text = message; textSize = 12f; setTextColor(muted); setPadding(0, 12.dp(), 0, 12.dp()) })
    }

    private fun render(reply: JSONObject) {
        balanceHost.removeAllViews()
        balanceHost.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = bg(Color.parseColor("#151A23"), 22)
            setPadding(18.dp(), 16.dp(), 18.dp(), 16.dp())
            addView(TextView(context).apply { text = "Wallet balance"; textSize = 11f; setTextColor(Color.parseColor("#AEB5C2")) })
            // The balance is passed to money unscaled, defaulting to 0.0, whereas each row divides
            // amount_kobo by 100 before formatting.
            addView(TextView(context).apply { text = ServiceUi.money(reply.optDouble("balance", 0.0)); textSize = 28f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE) })
        })
        list.removeAllViews()
        val items = reply.optJSONArray("transactions")
        if (items == null || items.length() == 0) {
            list.addView(TextView(this).apply { text = "No transactions yet."; textSize = 12f; setTextColor(muted); setPadding(0, 12.dp(), 0, 12.dp()) })
            return
        }
        // optJSONObject skips entries that aren't objects; rows keep the order of the server's
        // array.
        for (i in 0 until items.length()) items.optJSONObject(i)?.let { list.addView(row(it), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = 8.dp() }) }
    }

    private fun row(item: JSONObject): View {
        // Direction is compared case-insensitively; anything other than "credit", including a
        // missing value, is shown as a debit.
        val isCredit = item.optString("direction").lowercase(Locale.ROOT) == "credit"
        // With a blank description the title comes from type, with underscores replaced and each
        // word capitalised: "wallet_top_up" becomes "Wallet Top Up". With no type key, the default
        // also gets capitalised, giving "Wallet Activity".
        val title = item.optString("description", "").ifBlank { item.optString("type", "Wallet activity").replace("_", " ").split(" ").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } } }
        return LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = bg(Color.WHITE, 16, border)
            setPadding(14.dp(), 12.dp(), 14.dp(), 12.dp())
            // The row's whole JSON object goes to the detail screen as the transaction_json string
            // extra.
            setOnClickListener { startActivity(Intent(this@WalletActivity, TransactionDetailActivity::class.java).putExtra("transaction_json", item.toString())) }
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(context).apply { text = title; textSize = 12f; setTypeface(typeface, Typeface.BOLD); setTextColor(ink); maxLines = 2 })
                // Only the first letter of status is capitalised, so "pending" shows as "Pending";
                // created_at is shown exactly as sent.
                addView(TextView(context).apply { text = item.optString("created_at", "") + "  •  " + item.optString("status", "").replaceFirstChar { it.uppercase() }; textSize = 9.5f; setTextColor(muted); setPadding(0, 3.dp(), 0, 0) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(context).apply {
                text = (if (isCredit) "+" else "\u2212") + ServiceUi.money(item.optLong("amount_kobo", 0L) / 100.0)
                textSize = 12.5f; setTypeface(typeface, Typeface.BOLD); setTextColor(if (isCredit) green else ink); setPadding(10.dp(), 0, 0, 0)
            })
        }
    }

    /** Reads the funding payment's status as AddMoneyActivity does, then refreshes the wallet. */
    private fun checkPayment(uid: String) {
        // Without a token the status can't be checked, so it falls back to load, which shows the
        // sign-in message.
        val token = CustomerSession.getToken(this) ?: return load()
        notice.visibility = View.VISIBLE
        notice.text = "Verifying payment securely…"
        Thread {
            val reply = ApiClient.getWalletFundingStatus(token, uid)
            runOnUiThread {
                // A status not listed, or a missing payment object, falls through to the server's
                // message or a pending note. The notice is never hidden again here, so it stays
                // visible while load refreshes.
                notice.text = when (reply?.optJSONObject("payment")?.optString("status", "")) {
                    "credited" -> "Money added successfully."
                    "verified", "pending", "processing", "created" -> "Payment is being verified. Refresh in a moment."
                    "failed", "cancelled", "expired" -> "Payment was not completed."
                    else -> reply?.optString("message")?.takeIf { it.isNotBlank() } ?: "Payment status is still pending."
                }
                // load runs after every reply, so the balance is refreshed whatever status came
                // back.
                load()
            }
        }.start()
    }
}
