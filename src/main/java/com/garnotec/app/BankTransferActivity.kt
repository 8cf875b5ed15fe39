/*
 * Runs one screen that sends money from the signed-in customer's wallet to a bank account, and
 * builds its whole view tree in code. On creation it loads the balance, fee, limits and bank list
 * on a background thread. The user then picks a bank, enters a 10-digit account and verifies it.
 * Verification stores the resolved recipient in a group of fields that each later step checks
 * against the current input, and changing the bank or account clears that group. Sending runs
 * local limit and repeat checks, collects a PIN through TransactionSheet and posts the transfer
 * with an idempotency key. On success it saves the recipient to a recent list keyed by a hash of
 * the session token and shows a receipt.
 */
package com.garnotec.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.garnotec.app.ui.services.ServiceReceiptSheet
import com.garnotec.app.ui.services.TransactionSheet

import java.security.MessageDigest
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class BankTransferActivity : Activity() {
    private lateinit var balanceText: TextView
    private lateinit var recipientText: TextView
    private lateinit var feeText: TextView
    private lateinit var totalText: TextView
    private lateinit var bankSpinner: Spinner
    private lateinit var chosenBankButton: TextView
    /**
     * Code of the bank picked through chooseBank. Blank means no bank is chosen, and selectedBank
     * resolves this code against banks on every use.
     */
    private var chosenBankCode = ""
    private lateinit var accountInput: EditText
    private lateinit var amountInput: EditText
    private lateinit var narrationInput: EditText
    private lateinit var sendButton: TextView
    private lateinit var verifyButton: TextView
    /**
     * Transfer fee reported by the server. It is added to the amount for the displayed total and
     * the confirmation sheet, and stays 0.0 when the account lookup fails.
     */
    private var fee = 0.0
    /**
     * Bank objects from the server, each read by its "code" and "name". The list is replaced as a
     * whole when it loads and is empty until then, which the picker and the recent-recipient
     * buttons both check.
     */
    private var banks = JSONArray()
    /**
     * resolvedName through resolvedBankName are filled together only when verification succeeds,
     * and are cleared together whenever the bank or account changes. executeTransfer requires a
     * non-blank name and an account and bank code equal to the current input before it goes on.
     */
    private var resolvedName = ""
    private var enquiryReference = ""
    private var resolvedAccount = ""
    private var resolvedBankCode = ""
    private var resolvedBankName = ""
    /**
     * Set while a name-enquiry request is running, so another tap on verify or on a recent
     * recipient does nothing until the reply arrives.
     */
    private var verifying = false

    /**
     * Fixed palette shared by the builders below: page background, main and secondary text,
     * borders, the dark balance card, the orange accent and the green used for a verified name.
     */
    private val pageBg = Color.parseColor("#F5F7FB")
    private val ink = Color.parseColor("#111827")
    private val muted = Color.parseColor("#737D8E")
    private val border = Color.parseColor("#E5E8EE")
    private val midnight = Color.parseColor("#121826")
    private val orange = Color.parseColor("#FF6A1A")
    private val green = Color.parseColor("#159765")

    /**
     * The view fields must exist before loadTransferSetup posts its results, so the UI is built
     * first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildUi()
        loadTransferSetup()
    }

    /**
     * Selects a bank by code only when exactly one loaded entry has that code. With zero or
     * duplicate matches it returns false and changes nothing. On success it also discards any
     * verified recipient, even when the same bank is chosen again, so the account must be verified
     * again.
     */
    private fun chooseBank(code: String): Boolean {
        val matches = buildList {
            for (i in 0 until banks.length()) {
                val candidate = banks.optJSONObject(i)
                if (candidate != null && candidate.optString("code") == code) add(candidate)
            }
        }
        if (matches.size != 1) return false

        val bank = matches[0]
        chosenBankCode = code

        // The isInitialized checks let this run without throwing even if buildUi has not yet
        // assigned these views.
        if (::chosenBankButton.isInitialized) {
            chosenBankButton.text = bank.optString("name") + "  ✓"
        }

        resolvedName = ""
        enquiryReference = ""
        resolvedAccount = ""
        resolvedBankCode = ""
        resolvedBankName = ""

        if (::recipientText.isInitialized) {
            recipientText.text = "Verify account to confirm recipient"
            recipientText.setTextColor(muted)
        }

        return true
    }

    /**
     * Converts density-independent pixels to device pixels and truncates the result: at density
     * 2.75, dp(13) gives 35.75, which is stored as 35.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Rounded background used by every field and card. The radius is in dp, and when stroke is
     * given it is drawn 1 dp wide in that colour.
     */
    private fun bg(color: Int, radius: Int, stroke: Int? = null) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()

            if (stroke != null) {
                setStroke(dp(1), stroke)
            }
        }

    /**
     * Shared style for text fields; type selects the keyboard, for example number-only for the
     * account field.
     */
    private fun input(hint: String, type: Int = InputType.TYPE_CLASS_TEXT): EditText =
        EditText(this).apply {
            this.hint = hint
            inputType = type
            textSize = 15f
            setTextColor(ink)
            setHintTextColor(muted)
            background = bg(Color.WHITE, 16, border)
            setPadding(dp(13), dp(12), dp(13), dp(12))
        }

    /**
     * Builds a tappable text button. Primary buttons are orange with white text and no border;
     * secondary ones are white with dark text and a grey border.
     */
    private fun action(label: String, primary: Boolean = true): TextView =
        TextView(this).apply {
            text = label
            gravity = Gravity.CENTER
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(if (primary) Color.WHITE else ink)

            background = bg(
                if (primary) orange else Color.WHITE,
                13,
                if (primary) null else border
            )

            setPadding(dp(12), dp(13), dp(12), dp(13))
        }

// -------------------------------------------------------------------------
// Recipient beneficiaries
// -------------------------------------------------------------------------

    private fun beneficiaryPrefs() =
        getSharedPreferences("tc_bank_beneficiaries", Context.MODE_PRIVATE)

    /**
     * Builds the preference key that keeps each session's recent recipients apart. It hashes the
     * session token with SHA-256 into 64 hex characters, so the raw token is not used as the key.
     * The repeat-transfer check reuses the same prefix.
     */
    private fun beneficiaryKey(): String {
        val token = CustomerSession.getToken(this).orEmpty()
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "recent_$digest"
    }

    /**
     * Missing or corrupt stored JSON yields an empty list instead of an exception, so the recent
     * row simply does not appear.
     */
    private fun loadRecentBeneficiaries(): JSONArray =
        try {
            JSONArray(beneficiaryPrefs().getString(beneficiaryKey(), "[]"))
        } catch (_: Exception) {
            JSONArray()
        }

    /**
     * Stores the recipient just paid at the front of the recent list. It returns early unless a
     * full verified recipient is present and drops any older entry with the same account and bank
     * code. It keeps at most eight entries: with eight stored and no match, the new one plus the
     * first seven survive and the oldest is lost.
     */
    private fun saveRecentBeneficiary() {
        if (resolvedAccount.length != 10 || resolvedBankCode.isBlank() || resolvedName.isBlank()) return

        val existing = loadRecentBeneficiaries()
        val updated = JSONArray()

        updated.put(
            JSONObject()
                .put("name", resolvedName)
                .put("account", resolvedAccount)
                .put("bank_code", resolvedBankCode)
                .put("bank_name", resolvedBankName)
        )

        // Entries that are not JSON objects are skipped and so vanish from the saved list.
        for (i in 0 until existing.length()) {
            val item = existing.optJSONObject(i) ?: continue
            val sameRecipient =
                item.optString("account") == resolvedAccount &&
                        item.optString("bank_code") == resolvedBankCode

            // The cap of eight includes the new entry. The same-recipient test runs first, so a
            // repeat recipient moves to the front instead of appearing twice.
            if (!sameRecipient && updated.length() < 8) {
                updated.put(item)
            }
        }

        beneficiaryPrefs().edit()
            .putString(beneficiaryKey(), updated.toString())
            .apply()
    }

    /**
     * Builds the "Send again" row once, from the list stored when the screen is created, so
     * recipients saved later appear only on the next visit. With nothing stored it returns an
     * empty vertical layout with no heading.
     */
    private fun recentRecipientsView(): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL

            val recent = loadRecentBeneficiaries()

            // return@apply leaves the apply block early, so the layout is still returned, just
            // without children.
            if (recent.length() == 0) {
                return@apply
            }

            addView(
                TextView(this@BankTransferActivity).apply {
                    text = "Send again"
                    textSize = 16f
                    setTextColor(ink)
                    setTypeface(typeface, Typeface.BOLD)
                    setPadding(0, dp(12), 0, dp(10))
                }
            )

            addView(
                HorizontalScrollView(this@BankTransferActivity).apply {
                    isHorizontalScrollBarEnabled = false

                    addView(
                        LinearLayout(this@BankTransferActivity).apply {
                            orientation = LinearLayout.HORIZONTAL

                            for (i in 0 until recent.length()) {
                                val beneficiary = recent.optJSONObject(i) ?: continue

                                val name = beneficiary.optString("name")
                                val account = beneficiary.optString("account")
                                val bankCode = beneficiary.optString("bank_code")
                                val bankName = beneficiary.optString("bank_name")

                                // Stored entries without a 10-digit account or a bank code get no
                                // button.
                                if (account.length != 10 || bankCode.isBlank()) continue

                                addView(
                                    LinearLayout(this@BankTransferActivity).apply {
                                        orientation = LinearLayout.VERTICAL
                                        gravity = Gravity.CENTER_HORIZONTAL
                                        background = bg(Color.WHITE, 16, border)
                                        setPadding(dp(10), dp(12), dp(10), dp(12))

                                        addView(
                                            TextView(this@BankTransferActivity).apply {
                                                // Example: the name "ada obi" with account
                                                // 1234567890 shows "A" in the circle and "ada" below
                                                // it. The last line shows "7890 • " followed by at
                                                // most the first eleven characters of the bank name.
                                                text = name.take(1).uppercase(Locale.ROOT)
                                                textSize = 20f
                                                gravity = Gravity.CENTER
                                                setTextColor(orange)
                                                setTypeface(typeface, Typeface.BOLD)
                                                background = bg(Color.parseColor("#FFF0E8"), 40)
                                            },
                                            LinearLayout.LayoutParams(dp(44), dp(44))
                                        )

                                        addView(
                                            TextView(this@BankTransferActivity).apply {
                                                text = name.substringBefore(" ").take(12)
                                                textSize = 12f
                                                gravity = Gravity.CENTER
                                                setTextColor(ink)
                                                setTypeface(typeface, Typeface.BOLD)
                                                maxLines = 1
                                                setPadding(0, dp(7), 0, 0)
                                            }
                                        )

                                        addView(
                                            TextView(this@BankTransferActivity).apply {
                                                text = account.takeLast(4) + " • " + bankName.take(11)
                                                textSize = 10f
                                                gravity = Gravity.CENTER
                                                setTextColor(muted)
                                                maxLines = 1
                                            }
                                        )

                                        setOnClickListener {
                                            // The saved code must exist in the currently loaded
                                            // bank list. While that list is still loading it is
                                            // empty, so the tap only shows the unavailable
                                            // message.
                                            val bankStillAvailable = (0 until banks.length()).any { index ->
                                                banks.optJSONObject(index)?.optString("code") == bankCode
                                            }

                                            if (!bankStillAvailable) {
                                                Toast.makeText(
                                                    this@BankTransferActivity,
                                                    "Bank unavailable. Please select it manually.",
                                                    Toast.LENGTH_LONG
                                                ).show()
                                                return@setOnClickListener
                                            }

                                            resolvedName = ""
                                            enquiryReference = ""
                                            resolvedAccount = ""
                                            resolvedBankCode = ""

                                            // chooseBank can still refuse when the code appears
                                            // more than once in the list, which the availability
                                            // check above does not detect.
                                            if (!chooseBank(bankCode)) {
                                                Toast.makeText(
                                                    this@BankTransferActivity,
                                                    "Bank selection could not be confirmed.",
                                                    Toast.LENGTH_LONG
                                                ).show()
                                                return@setOnClickListener
                                            }

                                            // Setting the account fires the account watcher, which
                                            // finds no verified account to keep. verifyRecipient
                                            // then starts a name enquiry for this bank and
                                            // account, unless one is already running.
                                            accountInput.setText(account)
                                            accountInput.clearFocus()
                                            verifyRecipient()
                                        }
                                    },
                                    LinearLayout.LayoutParams(dp(112), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                        rightMargin = dp(9)
                                    }
                                )
                            }
                        }
                    )
                }
            )
        }

    /**
     * Builds the screen from top to bottom inside a ScrollView and keeps the views needed later in
     * the fields. The listeners attached here tie the bank, account and amount inputs to the
     * verification state and the totals.
     */
    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(8), dp(18), dp(20))
            setBackgroundColor(pageBg)
        }

        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL

                addView(
                    TextView(this@BankTransferActivity).apply {
                        text = "‹"
                        textSize = 32f
                        gravity = Gravity.CENTER
                        setTextColor(ink)
                        setOnClickListener { finish() }
                    },
                    LinearLayout.LayoutParams(dp(36), dp(44))
                )

                addView(
                    TextView(this@BankTransferActivity).apply {
                        text = "Send money"
                        textSize = 21f
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(ink)
                    }
                )
            }
        )

        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = bg(midnight, 20)
                setPadding(dp(20), dp(16), dp(20), dp(16))

                addView(
                    TextView(this@BankTransferActivity).apply {
                        text = "AVAILABLE TO SEND"
                        textSize = 9f
                        letterSpacing = 0.1f
                        setTextColor(Color.parseColor("#AEB7C5"))
                    }
                )

                balanceText = TextView(this@BankTransferActivity).apply {
                    text = "Loading…"
                    textSize = 27f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(Color.WHITE)
                }

                addView(balanceText)
            },
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(12)
            }
        )

        // Placed after the header and balance card so the recent row sits under them. It reads the
        // stored recipients at this moment.
        root.addView(recentRecipientsView())

        root.addView(label("RECIPIENT BANK"))

        bankSpinner = Spinner(this).apply {
            background = bg(Color.WHITE, 16, border)
            setPadding(dp(8), dp(5), dp(8), dp(5))
        }

        // The bank is chosen through the searchable dialog. The spinner gets a listener and,
        // later, an adapter, but it is set to GONE, so this button is what the user sees.
        chosenBankButton = action("Choose recipient bank  ⌄", false).apply {
            setOnClickListener { showSearchableBanks() }
        }
        root.addView(chosenBankButton, fieldParams())
        bankSpinner.visibility = View.GONE
        bankSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val selectedCode = selectedBank()?.optString("code").orEmpty()

                // Clears the verified recipient when the bank reported by selectedBank differs
                // from the one verified. A blank resolvedBankCode means nothing is verified, so
                // nothing is cleared.
                if (resolvedBankCode.isNotBlank() && selectedCode != resolvedBankCode) {
                    resolvedName = ""
                    enquiryReference = ""
                    resolvedAccount = ""
                    resolvedBankCode = ""
                    resolvedBankName = ""

                    if (::recipientText.isInitialized) {
                        recipientText.text = "Verify account to confirm recipient"
                        recipientText.setTextColor(muted)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        accountInput = input(
            "10-digit account number",
            InputType.TYPE_CLASS_NUMBER
        )

        root.addView(label("ACCOUNT NUMBER"))
        // Limits typing to ten characters, matching the 10-digit checks in verifyRecipient and in
        // the recent list.
        accountInput.filters = arrayOf(InputFilter.LengthFilter(10))
        root.addView(accountInput, fieldParams())

        verifyButton = action("Verify recipient", false).apply {
            setOnClickListener { verifyRecipient() }
        }
        root.addView(verifyButton, fieldParams())

        recipientText = TextView(this).apply {
            text = "Recipient name will appear after verification."
            textSize = 12f
            setTextColor(muted)
            background = bg(Color.WHITE, 16, border)
            setPadding(dp(13), dp(11), dp(13), dp(11))
        }
        root.addView(recipientText, fieldParams())

        // Non-digits are dropped before comparing. A change that leaves exactly the verified
        // digits, such as setText with the same number, keeps the verification. Any other change
        // wipes it and needs a fresh lookup.
        accountInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val entered = s.toString().filter { it.isDigit() }

                if (entered != resolvedAccount) {
                    resolvedName = ""
                    enquiryReference = ""
                    resolvedAccount = ""
                    resolvedBankCode = ""
                    resolvedBankName = ""
                    recipientText.text = "Verify account to confirm recipient"
                    recipientText.setTextColor(muted)
                }
            }
        })

        amountInput = input(
            "Amount",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        )

        root.addView(label("AMOUNT"))
        root.addView(amountInput, fieldParams())

        feeText = summary("Transfer fee", "—")
        totalText = summary("Total debit", "—")

        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = bg(Color.WHITE, 16, border)
                setPadding(dp(14), dp(10), dp(14), dp(10))

                addView(feeText)
                addView(totalText)
            },
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(8)
                bottomMargin = dp(8)
            }
        )

        narrationInput = input("Narration (optional)")

        root.addView(label("NARRATION"))
        root.addView(narrationInput, fieldParams())

        sendButton = action("Continue securely  →").apply {
            setOnClickListener { executeTransfer() }
        }

        root.addView(
            sendButton,
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(18)
            }
        )

        root.addView(
            TextView(this).apply {
                text = "Confirm the recipient carefully. Walletly will never ask for your PIN outside a secure payment screen."
                textSize = 9.5f
                setTextColor(muted)
                gravity = Gravity.CENTER
                setPadding(dp(8), dp(12), dp(8), 0)
            }
        )

        // Totals are recomputed only when the amount field loses focus and again at the start of
        // executeTransfer, not on every keystroke.
        amountInput.setOnFocusChangeListener { _, focused ->
            if (!focused) refreshTotals()
        }

        // isFillViewport stretches root to at least the screen height, so the page background also
        // covers short content.
        setContentView(
            ScrollView(this).apply {
                isFillViewport = true
                addView(root)
            }
        )
    }

    private fun label(value: String) =
        TextView(this).apply {
            text = value
            textSize = 9f
            letterSpacing = 0.08f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(muted)
            setPadding(0, dp(11), 0, dp(5))
        }

    private fun fieldParams() =
        LinearLayout.LayoutParams(-1, -2).apply {
            bottomMargin = dp(7)
        }

    /**
     * Returns a one-line "title • value" row; loadTransferSetup and refreshTotals later overwrite
     * its text.
     */
    private fun summary(title: String, initial: String) =
        TextView(this).apply {
            text = "$title  •  $initial"
            textSize = 11f
            setTextColor(muted)
            setPadding(dp(2), dp(5), dp(2), dp(5))
        }

    /**
     * Formats with US grouping and the number formatter's default of up to three fraction digits,
     * dropping trailing zeros: 1010.0 gives "₦1,010" and 1234.5 gives "₦1,234.5".
     */
    private fun money(value: Double): String =
        "₦" + NumberFormat.getNumberInstance(Locale.US).format(value)

    /**
     * Loads account figures and banks, and closes the screen at once if there is no session token.
     * Both network calls run one after the other on a plain background thread. All view and field
     * updates are posted back to the UI thread.
     */
    private fun loadTransferSetup() {
        val token = CustomerSession.getToken(this)

        if (token.isNullOrBlank()) {
            Toast.makeText(this, "Please sign in again.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        Thread {
            val account = ApiClient.getBankTransferAccount(token)
            val bankResult = ApiClient.getBankTransferBanks(token)

            runOnUiThread {
                // When the account call fails, the balance reads "Unavailable" and the fee and
                // limits keep their defaults (fee 0, minimum 10, limits 0).
                if (account?.optBoolean("success") == true) {
                    val balance = account.optDouble("balance", 0.0)
                    fee          = account.optDouble("transaction_fee", 0.0)
                    minTransfer  = account.optDouble("min_transfer", 10.0)
                    txnLimit     = account.optDouble("txn_limit", 0.0)
                    dailyRemaining = account.optDouble("daily_remaining", 0.0)
                    balanceText.text = money(balance)
                    feeText.text = "Fee  •  ${money(fee)}"
                } else {
                    balanceText.text = "Unavailable"
                }

                if (bankResult?.optBoolean("success") == true) {
                    banks = bankResult.optJSONArray("banks") ?: JSONArray()

                    // The spinner list starts with a "Select bank" placeholder, so spinner
                    // position n matches banks index n - 1. An entry that is not an object, or
                    // that has no name, shows as "Bank".
                    val names = buildList {
                        add("Select bank")

                        for (i in 0 until banks.length()) {
                            add(banks.optJSONObject(i)?.optString("name", "Bank") ?: "Bank")
                        }
                    }

                    bankSpinner.adapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        names
                    )
                } else {
                    // On failure, banks keeps its previous contents, which are empty on first
                    // load, so the picker later reports that banks are loading.
                    Toast.makeText(
                        this,
                        "Unable to load banks.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }


    /**
     * Looks up the chosen bank on each call instead of caching it. It returns null when nothing is
     * chosen, or when the code matches no entry or more than one, because singleOrNull rejects
     * both.
     */
    private fun selectedBank(): JSONObject? {
        if (chosenBankCode.isBlank()) return null

        return (0 until banks.length())
            .mapNotNull { banks.optJSONObject(it) }
            .singleOrNull { it.optString("code") == chosenBankCode }
    }

    /**
     * Shows a dialog with a search box over a list of bank names and passes the tapped bank to
     * chooseBank. Only entries with both a code and a name are offered.
     */
    private fun showSearchableBanks() {
        if (banks.length() == 0) {
            Toast.makeText(this, "Banks are loading.", Toast.LENGTH_SHORT).show()
            return
        }

        val allBanks = (0 until banks.length())
            .mapNotNull { banks.optJSONObject(it) }
            .filter {
                it.optString("code").isNotBlank() && it.optString("name").isNotBlank()
            }

        // visibleBanks is rebuilt on every search and kept in the same order as the adapter's
        // rows, so a tapped row position indexes straight into it.
        var visibleBanks = mutableListOf<JSONObject>()

        val searchInput = EditText(this).apply {
            hint = "Search banks"
            setSingleLine(true)
            textSize = 16f
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = bg(Color.WHITE, 14, border)
        }

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            mutableListOf<String>()
        )

        val listView = ListView(this).apply {
            this.adapter = adapter
            dividerHeight = dp(1)
        }

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(8), dp(14), dp(8))
            addView(searchInput)
            addView(
                listView,
                LinearLayout.LayoutParams(-1, dp(300))
            )
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("Select recipient bank")
            .setView(container)
            .setNegativeButton("Cancel", null)
            .create()

        // Matches a trimmed substring of the bank name, ignoring case. An empty query matches
        // every bank, and "  first " keeps any name containing "First" or "FIRST".
        fun refresh(query: String) {
            val normalized = query.trim()
            visibleBanks = allBanks.filter { candidate ->
                candidate.optString("name").contains(normalized, ignoreCase = true)
            }.toMutableList()
            adapter.clear()
            visibleBanks.forEach { adapter.add(it.optString("name")) }
            adapter.notifyDataSetChanged()
        }

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) = refresh(s.toString())

            override fun afterTextChanged(s: Editable?) = Unit
        })

        // A position outside visibleBanks is ignored. On success the dialog closes; otherwise it
        // stays open and shows a message.
        listView.setOnItemClickListener { _, _, position, _ ->
            val selected = visibleBanks.getOrNull(position) ?: return@setOnItemClickListener
            val code = selected.optString("code")
            if (chooseBank(code)) {
                chosenBankButton.text = selected.optString("name") + "  ✓"
                dialog.dismiss()
            } else {
                Toast.makeText(this, "Unable to select bank.", Toast.LENGTH_LONG).show()
            }
        }

        // Fills the list with every bank before showing the dialog, because the watcher runs only
        // after the first edit.
        refresh("")
        dialog.show()
    }

    /**
     * Resolves the account holder's name for the chosen bank and typed account on a background
     * thread. Validation failures show a message and change nothing, and a null token returns
     * silently. The account, code and bank name are captured before the request, so the result is
     * stored against exactly what was sent. If the user edits the field meanwhile, executeTransfer
     * rejects the stale match.
     */
    private fun verifyRecipient() {
        if (verifying) return
        val bank = selectedBank()
        val account = accountInput.text.toString().filter { it.isDigit() }

        if (bank == null) {
            Toast.makeText(this, "Select a bank.", Toast.LENGTH_SHORT).show()
            return
        }

        if (account.length != 10) {
            Toast.makeText(this, "Enter a valid 10-digit account number.", Toast.LENGTH_SHORT).show()
            return
        }

        val token = CustomerSession.getToken(this) ?: return

        verifying = true
        verifyButton.text = "Verifying…"
        verifyButton.isEnabled = false
        verifyButton.alpha = .65f
        // Clearing the name and enquiry reference here means a failed lookup leaves no usable
        // verification, since executeTransfer requires a non-blank name.
        resolvedName = ""
        enquiryReference = ""

        val code = bank.optString("code", "")
        val bankName = bank.optString("name", "")

        Thread {
            val result = ApiClient.resolveBankTransferAccount(token, account, code)

            runOnUiThread {
                verifying = false
                verifyButton.text = "Verify recipient"
                verifyButton.isEnabled = true
                verifyButton.alpha = 1f

                // On success all five resolved fields are set together and the name is shown in
                // green. On failure the server's "error" text is shown in red, or a fixed message
                // when the reply is null or has no error.
                if (result?.optBoolean("success") == true) {
                    resolvedName = result.optString("account_name", "")
                    enquiryReference = result.optString("name_enquiry_reference", "")
                    resolvedAccount = account
                    resolvedBankCode = code
                    resolvedBankName = bankName
                    recipientText.text = resolvedName
                    recipientText.setTextColor(green)
                } else {
                    recipientText.text = result?.optString("error", "Unable to verify account.")
                        ?: "Unable to verify account."
                    recipientText.setTextColor(Color.parseColor("#C33B55"))
                }
            }
        }.start()
    }

    /**
     * Unparseable or empty amount text counts as 0.0, so the total then shows just the fee. With
     * 1000 entered and a fee of 10, it reads "Total debit • ₦1,010".
     */
    private fun refreshTotals() {
        val amount = amountInput.text.toString().toDoubleOrNull() ?: 0.0
        totalText.text = "Total debit  •  ${money(amount + fee)}"
    }


    /**
     * minTransfer, txnLimit and dailyRemaining are overwritten from the account response in
     * loadTransferSetup and checked in executeTransfer before the PIN sheet opens.
     */
    private var minTransfer  = 10.0
    private var txnLimit     = 0.0     // 0 = no per-txn cap
    private var dailyRemaining = 0.0
    /**
     * True from PIN submission until the transfer reply is handled. It blocks both a second send
     * and new confirmations during that time.
     */
    private var sending = false

    // Sent with each transfer attempt; kept across failed attempts and replaced
    // after a successful or pending transfer, or when the backend asks for a new one.
    private var idempotencyKey: String = UUID.randomUUID().toString()

    /**
     * Reports whether the last completed transfer under this session key went to the same account
     * and bank, with the same amount, less than ten minutes (600,000 ms) ago. Amounts are compared
     * as whole kobo after rounding, so 1500.25 becomes 150025 and floating-point noise cannot
     * split equal amounts. With no history stored, the empty default account never equals a
     * verified 10-digit account.
     */
    private fun checkDuplicateTransfer(account: String, bankCode: String, amount: Double): Boolean {
        val prefs = getSharedPreferences("tc_bank_transfer_history", Context.MODE_PRIVATE)
        val prefix = beneficiaryKey() + "_last"
        val lastAccount = prefs.getString("${prefix}_account", "")
        val lastBankCode = prefs.getString("${prefix}_bank", "")
        val lastAmountKobo = prefs.getLong("${prefix}_amount", -1L)
        val lastCompletedAt = prefs.getLong("${prefix}_time", 0L)
        val amountKobo = Math.round(amount * 100)
        return lastAccount == account
            && lastBankCode == bankCode
            && lastAmountKobo == amountKobo
            && System.currentTimeMillis() - lastCompletedAt < 10 * 60 * 1000
    }

    /**
     * Writes the values checkDuplicateTransfer reads, under the same prefix and with the amount
     * rounded to kobo the same way. Only the most recent transfer is kept.
     */
    private fun recordCompletedTransfer(account: String, bankCode: String, amount: Double) {
        val prefs = getSharedPreferences("tc_bank_transfer_history", Context.MODE_PRIVATE)
        val prefix = beneficiaryKey() + "_last"
        prefs.edit()
            .putString("${prefix}_account", account)
            .putString("${prefix}_bank", bankCode)
            .putLong("${prefix}_amount", Math.round(amount * 100))
            .putLong("${prefix}_time", System.currentTimeMillis())
            .apply()
    }

    /**
     * Validates the form, then opens the PIN confirmation and sends the transfer. The checks run
     * in this order: verified recipient, minimum, per-transaction limit, daily limit, then the
     * recent-repeat check. Each failure shows a message and stops before the PIN sheet.
     */
    private fun executeTransfer() {
        if (sending) return
        // Recomputes the total from the current amount, so the screen matches what is about to be
        // confirmed even if the amount field still has focus.
        refreshTotals()

        val bank = selectedBank()
        val account = accountInput.text.toString().filter { it.isDigit() }
        // Text that is not a plain decimal, such as "1,000", parses to 0.0 and then fails the
        // minimum check.
        val amount = amountInput.text.toString().toDoubleOrNull() ?: 0.0

        // The recipient must have been verified for exactly the account now in the field and the
        // bank now chosen. A lookup that finished after the user edited the account fails the
        // account comparison here.
        if (
            bank == null ||
            resolvedName.isBlank() ||
            account != resolvedAccount ||
            bank.optString("code") != resolvedBankCode
        ) {
            Toast.makeText(
                this,
                "Verify the recipient first.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Client-side minimum transfer guard
        if (amount < minTransfer) {
            Toast.makeText(this, "Minimum transfer is ${money(minTransfer)}.", Toast.LENGTH_LONG).show()
            return
        }

        // Per-transaction limit (0 = no cap, skip check)
        if (txnLimit > 0 && amount > txnLimit) {
            Toast.makeText(this, "Amount exceeds your transaction limit.", Toast.LENGTH_LONG).show()
            return
        }

        // Remaining daily limit
        if (dailyRemaining >= 0 && amount > dailyRemaining) {
            Toast.makeText(this, "Amount exceeds your remaining daily limit.", Toast.LENGTH_LONG).show()
            return
        }

        val totalDebit = amount + fee
        // Masks the account for the sheet: 1234567890 becomes "••••••7890".
        val accountEnd = if (resolvedAccount.length >= 4) "••••••${resolvedAccount.takeLast(4)}" else resolvedAccount
        val narration = narrationInput.text.toString().trim()

        // Block an identical transfer completed recently
        if (checkDuplicateTransfer(resolvedAccount, resolvedBankCode, amount)) {
            // A match shows an informational dialog only. Its OK button does not proceed, so the
            // same transfer cannot be sent again from this screen within the window.
            AlertDialog.Builder(this)
                .setTitle("Similar transfer detected")
                .setMessage("You recently sent the same amount to this account. Check your transaction history before continuing.")
                .setPositiveButton("OK", null)
                .show()
            return
        }

        // The callback receives the entered PIN and the sheet, and drives the sheet through its
        // processing, error and dismiss calls. Validation errors keep the sheet open for another
        // try.
        TransactionSheet.show(
            this,
            "Confirm Transfer",
            "${resolvedBankName} • $accountEnd",
            listOf(
                "Recipient" to resolvedName,
                "Bank" to resolvedBankName,
                "Account" to accountEnd,
                "Amount" to money(amount),
                "Transfer fee" to money(fee)
            ),
            "Total debit",
            money(totalDebit),
            "Confirm transfer"
        ) { pin, shell ->
            // Ignore confirmations while a transfer is already in flight
            if (sending) return@show

            // Only a PIN of exactly four digit characters is sent; anything else leaves the sheet
            // open with an error.
            if (pin.length != 4 || pin.any { !it.isDigit() }) {
                shell.error("Enter your 4-digit transaction PIN.")
                return@show
            }

            val token = CustomerSession.getToken(this)

            if (token.isNullOrBlank()) {
                shell.error("Your session has expired. Sign in again.")
                return@show
            }

            // Keep the key this attempt was started with
            val idemKey      = idempotencyKey

            // Set on the UI thread before the request thread starts, so a second confirmation that
            // arrives meanwhile is ignored by the check above.
            sending = true
            shell.processing(true)

            // The amount is sent as text with two decimals in US format, so 1500.5 becomes
            // "1500.50". All reply handling is posted back to the UI thread.
            Thread {
                val amountStr = String.format(Locale.US, "%.2f", amount)
                val result = ApiClient.executeBankTransfer(
                    token,
                    resolvedAccount,
                    resolvedName,
                    resolvedBankCode,
                    resolvedBankName,
                    amountStr,
                    enquiryReference,
                    pin,
                    narration,
                    idemKey
                )

                runOnUiThread {
                    // A reply with success true wins over any status. A null reply falls to the
                    // error branch with an empty error, which transferErrorMessage turns into its
                    // generic message.
                    val success = result?.optBoolean("success") == true
                    val status  = result?.optString("status", "") ?: ""

                    when {
                        success -> {
                            // Record for duplicate detection
                            saveRecentBeneficiary()
                            recordCompletedTransfer(resolvedAccount, resolvedBankCode, amount)

                            sending = false
                            shell.dismiss()

                            // Fresh key for the next transfer
                            idempotencyKey = UUID.randomUUID().toString()

                            // Receipt figures prefer the values the server returned and fall back
                            // to the locally computed amount, fee and total for any missing field.
                            val ref      = result?.optString("reference", "") ?: ""
                            val receiptFee    = result?.optDouble("fee",   fee)    ?: fee
                            val receiptTotal  = result?.optDouble("total", totalDebit) ?: totalDebit
                            val receiptAmount = result?.optDouble("amount", amount)  ?: amount

                            ServiceReceiptSheet.show(
                                this,
                                "Transfer successful",
                                "${money(receiptAmount)} sent to $resolvedName",
                                listOf(
                                    "Recipient"     to resolvedName,
                                    "Bank"          to resolvedBankName,
                                    "Account"       to resolvedAccount,
                                    "Amount"        to money(receiptAmount),
                                    "Transfer fee"  to money(receiptFee),
                                    "Total debited" to money(receiptTotal),
                                    "Status"        to "Successful"
                                ),
                                ref
                            ) { finish() }
                        }

                        // A pending transfer is still in flight; stop and point to Activity
                        status == "pending" -> {
                            sending = false
                            shell.dismiss()
                            idempotencyKey = UUID.randomUUID().toString()
                            Toast.makeText(
                                this,
                                "Transfer is processing. Check Activity before making another attempt.",
                                Toast.LENGTH_LONG
                            ).show()
                            finish()
                        }

                        else -> {
                            val backendError = result?.optString("error", "Transfer could not be completed.") ?: ""
                            // The backend asks for a fresh key before the next attempt
                            if (result?.optBoolean("retry_with_new_key") == true) {
                                idempotencyKey = UUID.randomUUID().toString()
                            }
                            // Re-enables the still-open sheet so the user can enter the PIN again
                            // without leaving the screen.
                            sending = false
                            shell.processing(false)
                            shell.error(transferErrorMessage(backendError))
                        }
                    }
                }
            }.start()
        }
    }


    /**
     * Maps server error codes or phrases to user-facing text. The checks run in order, so text
     * containing "Incorrect PIN" matches before any later rule. Codes are compared ignoring case,
     * so "PIN_LOCKED" gives the lockout message. Any other non-blank error is shown as sent, and
     * blank text gets the generic retry message.
     */
    private fun transferErrorMessage(error: String): String {
        val normalized = error.trim()
        return when {
            normalized.equals("incorrect_pin", ignoreCase = true) ||
                    normalized.contains("Incorrect PIN", ignoreCase = true) ->
                "The transaction PIN is incorrect."

            normalized.equals("pin_locked", ignoreCase = true) ||
                    normalized.contains("PIN locked", ignoreCase = true) ->
                "Too many incorrect PIN attempts. Try again later."

            normalized.contains("Insufficient balance", ignoreCase = true) ->
                "Your available wallet balance is too low for this transfer and fee."

            normalized.equals("purchase_processing", ignoreCase = true) ->
                "This transfer is still processing. Check Activity before trying again."

            // Any error that mentions "session" anywhere, such as "Session expired", maps to the
            // sign-in message.
            normalized.contains("session", ignoreCase = true) ||
                    normalized.equals("unauthenticated", ignoreCase = true) ->
                "Your session has expired. Sign in again."

            normalized.isNotBlank() ->
                normalized

            else ->
                "Transfer could not be completed. Please try again."
        }
    }
}
