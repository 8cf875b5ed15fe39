/*
 * Shows one wallet transaction, passed in as a JSON string extra, as a scrollable page built
 * entirely in code. onCreate parses the extra and hands the object to buildUi, which reads each
 * field with a fallback, then adds a header, a dark summary card, a details list, an optional
 * copyable reference, a receipt share button and a help link. The share button starts
 * shareReceiptImage, which renders the receipt on a worker thread and returns to the UI thread to
 * open the system share sheet. The preparingReceipt flag stops a second share from starting while
 * one is still running, and it is cleared on every exit path.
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
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class TransactionDetailActivity : Activity() {

    private val ink = Color.parseColor("#121826"); private val muted = Color.parseColor("#7B8496")
    private val border = Color.parseColor("#E7EAF0"); private val orange = Color.parseColor("#FF6418")
    /**
     * Set when a click starts a share and cleared inside runOnUiThread, so it is only ever read
     * and written on the main thread.
     */
    private val green = Color.parseColor("#13986A"); private var preparingReceipt = false
    /**
     * Converts dp to pixels and truncates toward zero: at density 2.75, 14.dp() gives 38.5 and
     * becomes 38.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()
    /**
     * Builds a rounded fill whose radius is given in dp, with an optional 1dp outline; a radius of
     * 100 turns short views such as the status chip into pills.
     */
    private fun bg(color: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply { setColor(color); cornerRadius = radius.dp().toFloat(); if (stroke != null) setStroke(1.dp(), stroke) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val json = intent.getStringExtra("transaction_json")
        // A missing extra falls back to "{}", and malformed JSON is caught, so buildUi always gets
        // an object; absent fields then take the defaults given in buildUi.
        val item = try { JSONObject(json ?: "{}") } catch (_: Throwable) { JSONObject() }
        buildUi(item)
    }

    private fun buildUi(item: JSONObject) {
        val page = Color.parseColor("#F6F7FA")
        val hero = Color.parseColor("#151A23")
        val tint = Color.parseColor("#EAF8F1")
        val orangeTint = Color.parseColor("#FFF1E8")

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp(), 14.dp(), 20.dp(), 30.dp())
            setBackgroundColor(page)
        }

        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@TransactionDetailActivity).apply {
                text = "‹"
                textSize = 32f
                gravity = Gravity.CENTER
                setTextColor(ink)
                contentDescription = "Back"
                setOnClickListener { finish() }
            }, LinearLayout.LayoutParams(36.dp(), 44.dp()))
            addView(TextView(this@TransactionDetailActivity).apply {
                text = "Transaction"
                textSize = 21f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ink)
            })
        })

        // Only a direction of "credit", in any letter case, counts as credit; a missing or other
        // value shows as a debit.
        val isCredit = item.optString("direction").lowercase(Locale.ROOT) == "credit"
        val amount = item.optLong("amount_kobo", 0L)
        val status = item.optString("status", "").trim()
        // Only "completed", "successful" or "success", ignoring case, earn the green tick chip;
        // for example "Pending" shows as "PENDING" in orange.
        val success = status.equals("completed", true) || status.equals("successful", true) || status.equals("success", true)
        val statusText = status.ifBlank { "UNKNOWN" }.uppercase(Locale.US)
        // A blank description falls back to the prettified type, so "airtime_purchase" would show
        // as "Airtime Purchase".
        val title = item.optString("description", "").ifBlank { pretty(item.optString("type", "Wallet activity")) }
        val created = friendlyDate(item.optString("created_at", ""))

        // The card fades in from 5dp below its place over 160 ms; the details block below uses a
        // 45 ms start delay so it appears after the card.
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = bg(hero, 22)
            setPadding(18.dp(), 16.dp(), 18.dp(), 16.dp())
            elevation = 3.dp().toFloat()
            addView(LinearLayout(this@TransactionDetailActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@TransactionDetailActivity).apply {
                    text = (if (success) "✓  " else "") + statusText
                    textSize = 9f; letterSpacing = .08f; setTypeface(typeface, Typeface.BOLD)
                    setTextColor(if (success) green else orange); gravity = Gravity.CENTER
                    background = bg(if (success) tint else orangeTint, 100); setPadding(10.dp(), 6.dp(), 10.dp(), 6.dp())
                })
                addView(TextView(this@TransactionDetailActivity).apply { text = if (isCredit) "CREDIT" else "DEBIT"; textSize = 8.5f; letterSpacing = .08f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.parseColor("#AEB7C6")); gravity = Gravity.END }, weightParams(1f))
            })
            // Debits use the Unicode minus sign instead of a hyphen; money() divides the kobo
            // value by 100, so 150000 is shown as "−₦1,500.00".
            addView(TextView(this@TransactionDetailActivity).apply { text = (if (isCredit) "+" else "\u2212") + money(amount); textSize = 29f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE); setPadding(0, 13.dp(), 0, 3.dp()) })
            addView(TextView(this@TransactionDetailActivity).apply { text = title; textSize = 11.5f; setTextColor(Color.parseColor("#D8DEE8")); maxLines = 2 })
            addView(TextView(this@TransactionDetailActivity).apply { text = created; textSize = 9f; setTextColor(Color.parseColor("#8E98A9")); setPadding(0, 5.dp(), 0, 0) })
        }.also { it.alpha = 0f; it.translationY = 5.dp().toFloat(); it.animate().alpha(1f).translationY(0f).setDuration(160).start() }, LinearLayout.LayoutParams(-1,-2).apply { topMargin = 14.dp(); bottomMargin = 17.dp() })

        root.addView(TextView(this).apply { text = "DETAILS"; textSize = 9f; letterSpacing = .11f; setTypeface(typeface, Typeface.BOLD); setTextColor(muted) })
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0,5.dp(),0,0)
            compactDetail(this, "Type", pretty(item.optString("type", "Wallet activity")))
            compactDetail(this, "Direction", if (isCredit) "Credit" else "Debit", if (isCredit) green else ink)
            // The row appears only if balance_after is present and not JSON null, and its value is
            // formatted as it stands, without the kobo-to-naira division used for the amount.
            if (item.has("balance_after") && !item.isNull("balance_after")) compactDetail(this, "Balance after", "₦" + NumberFormat.getNumberInstance(Locale.US).apply { minimumFractionDigits = 2; maximumFractionDigits = 2 }.format(item.optDouble("balance_after", 0.0)))
        }.also { it.alpha = 0f; it.animate().alpha(1f).setStartDelay(45).setDuration(170).start() })

        val ref = item.optString("reference", "").trim()
        // After trimming, a blank reference means neither the heading nor the copy row is added.
        if (ref.isNotBlank()) {
            root.addView(TextView(this).apply { text = "REFERENCE"; textSize = 9f; letterSpacing = .11f; setTypeface(typeface, Typeface.BOLD); setTextColor(muted); setPadding(0, 17.dp(), 0, 7.dp()) })
            root.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; background = bg(Color.WHITE, 16, border); setPadding(13.dp(), 11.dp(), 9.dp(), 11.dp())
                addView(TextView(this@TransactionDetailActivity).apply { text = ref; textSize = 9.5f; setTypeface(typeface, Typeface.BOLD); setTextColor(ink); maxLines = 2 }, weightParams(1f))
                addView(TextView(this@TransactionDetailActivity).apply {
                    text = "COPY"; textSize = 9f; gravity = Gravity.CENTER; setTypeface(typeface, Typeface.BOLD); setTextColor(orange); background = bg(orangeTint, 100); isClickable = true; isFocusable = true
                    setOnClickListener {
                        val clip = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The trimmed reference is put on the clipboard as plain text.
                        clip.setPrimaryClip(ClipData.newPlainText("Kovira transaction reference", ref))
                        text = "COPIED ✓"
                        // The label returns to "COPY" after 1.3 s; each tap posts its own revert
                        // on this view.
                        postDelayed({ text = "COPY" }, 1_300)
                        animate().scaleX(.94f).scaleY(.94f).setDuration(70).withEndAction { animate().scaleX(1f).scaleY(1f).setDuration(90).start() }.start()
                    }
                }, LinearLayout.LayoutParams(72.dp(), 34.dp()).apply { marginStart = 9.dp() })
            })
        }

        root.addView(TextView(this).apply {
            text = "Share receipt"
            textSize = 11f
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE)
            background = bg(orange, 16)
            isClickable = true
            isFocusable = true
            // The button itself is passed in so shareReceiptImage can disable it and swap its
            // label while the receipt is being prepared.
            setOnClickListener { shareReceiptImage(item, this) }
        }, LinearLayout.LayoutParams(-1, 48.dp()).apply { topMargin = 17.dp() })

        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(3.dp(), 12.dp(), 3.dp(), 3.dp())
            addView(TextView(this@TransactionDetailActivity).apply {
                text = "Having an issue with this transaction?"
                textSize = 9.5f
                setTextColor(muted)
            }, weightParams(1f))
            addView(TextView(this@TransactionDetailActivity).apply {
                text = "Get help  →"
                textSize = 9.5f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(orange)
                setPadding(10.dp(), 7.dp(), 0, 7.dp())
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    // The support screen gets the same JSON, re-serialised from the parsed object,
                    // under the same extra key this activity reads.
                    startActivity(Intent(this@TransactionDetailActivity, SupportActivity::class.java).putExtra("transaction_json", item.toString()))
                }
            })
        })

        root.addView(TextView(this).apply { text = "Secured by Kovira  •  Server-authoritative wallet record"; textSize = 8.5f; gravity = Gravity.CENTER; setTextColor(muted); setPadding(8.dp(), 13.dp(), 8.dp(), 0) })

        // fillViewport stretches the root to at least the screen height when the content is short.
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
    }

    /**
     * Adds a label/value row followed by a 1dp divider. The 1 : 1.45 weights give the label about
     * 41% of the row width, and a blank value shows as an em dash.
     */
    private fun compactDetail(parent: LinearLayout, label: String, value: String, color: Int = ink) {
        parent.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0,10.dp(),0,10.dp())
            addView(TextView(this@TransactionDetailActivity).apply { text = label; textSize = 10f; setTextColor(muted) }, weightParams(1f))
            addView(TextView(this@TransactionDetailActivity).apply { text = value.ifBlank { "—" }; textSize = 10.5f; gravity = Gravity.END; setTypeface(typeface, Typeface.BOLD); setTextColor(color); maxLines = 2 }, weightParams(1.45f))
        })
        parent.addView(View(this).apply { setBackgroundColor(Color.parseColor("#E9ECF1")) }, LinearLayout.LayoutParams(-1,1.dp()))
    }

    private fun shareReceiptImage(item: JSONObject, button: TextView) {
        // A second tap while a receipt is being prepared is ignored; the flag, the disabled state
        // and the changed label are all undone in one of the two UI-thread blocks below.
        if (preparingReceipt) return
        preparingReceipt = true
        button.isEnabled = false
        // The label is saved so it can be put back after either success or failure.
        val originalText = button.text
        button.text = "Preparing…"
        button.animate().alpha(.58f).setDuration(130).withEndAction { button.animate().alpha(1f).setDuration(130).start() }.start()

        Thread {
            try {
                // Rendering runs on a plain worker thread, off the main thread. The content URI is
                // built from the rendered result's displayName.
                val receiptUri = Uri.parse("content://com.garnotec.vtu.receipts/" + TeleclaspReceiptRenderer.render(this, item).displayName)
                runOnUiThread {
                    try {
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "image/png"
                            putExtra(Intent.EXTRA_STREAM, receiptUri)
                            clipData = ClipData.newRawUri("Kovira transaction receipt", receiptUri)
                            // The read grant together with the raw-URI ClipData lets the app
                            // chosen in the share sheet open the stream URI.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            putExtra(Intent.EXTRA_SUBJECT, "Kovira transaction receipt")
                        }
                        startActivity(Intent.createChooser(shareIntent, "Share Kovira receipt"))
                    } catch (_: Throwable) {
                        Toast.makeText(this, "Unable to open receipt sharing", Toast.LENGTH_SHORT).show()
                    } finally {
                        // Runs whether or not the chooser opened, so the button is always enabled
                        // again.
                        preparingReceipt = false
                        button.isEnabled = true
                        button.text = originalText
                    }
                }
            } catch (_: Throwable) {
                // Catches failures from rendering or from building the URI; the state is reset on
                // the UI thread because views and the flag must not be touched from the worker.
                runOnUiThread {
                    preparingReceipt = false
                    button.isEnabled = true
                    button.text = originalText
                    Toast.makeText(this, "Unable to prepare receipt. Please try again.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Like compactDetail but with taller padding, 1 : 1.5 weights, up to three value lines, green
     * text when success is true, and no divider.
     */
    private fun detailRow(host: LinearLayout, label: String, value: String, success: Boolean = false) {
        host.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, 14.dp(), 0, 14.dp())
            addView(TextView(this@TransactionDetailActivity).apply { text = label; textSize = 10.5f; setTextColor(muted) }, weightParams(1f))
            addView(TextView(this@TransactionDetailActivity).apply { text = value.ifBlank { "—" }; textSize = 10.5f; gravity = Gravity.END; setTypeface(typeface, Typeface.BOLD); setTextColor(if (success) green else ink); maxLines = 3 }, weightParams(1.5f))
        })
    }

    private fun money(kobo: Long) = "₦" + NumberFormat.getNumberInstance(Locale.US).apply { minimumFractionDigits = 2; maximumFractionDigits = 2 }.format(kobo / 100.0)
    /**
     * Underscores become spaces, runs of whitespace collapse, and each word's first letter is
     * upper-cased, so "  bill_payment " gives "Bill Payment"; an empty input returns an empty
     * string.
     */
    private fun pretty(raw: String) = raw.replace("_", " ").trim().split(Regex("\\s+")).joinToString(" ") { it.replaceFirstChar { c -> c.toString().uppercase(Locale.ROOT) } }
    /**
     * Expects the "yyyy-MM-dd HH:mm:ss" pattern and rewrites it as day, short month, year and
     * 12-hour time; blank input gives an em dash, and text that does not parse is shown unchanged.
     */
    private fun friendlyDate(raw: String) = if (raw.isBlank()) "—" else runCatching { val p = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(raw); SimpleDateFormat("d MMM yyyy • h:mm a", Locale.US).format(p!!) }.getOrDefault(raw)
    /**
     * Zero width with a weight makes siblings share the row's width in proportion to their
     * weights, and the height wraps its content.
     */
    private fun weightParams(weight: Float) = LinearLayout.LayoutParams(0, -2, weight)
}
