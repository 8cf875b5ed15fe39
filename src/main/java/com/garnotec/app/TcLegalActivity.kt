/*
 * Shows one of three fixed legal texts in a screen built entirely in code, with no layout
 * resource. onCreate reads the EXTRA_PAGE string from the launching intent. Two separate when
 * blocks then map that string to a title and to a body from termsText, privacyText or closeText,
 * and a missing or unrecognised value falls through to the terms. The view tree is a vertical root
 * holding a tappable title that finishes the activity, followed by a ScrollView. The ScrollView's
 * single child holds a white bordered card with the body and, on the close page only, a button
 * that opens TcCloseAccountActivity.
 */
package com.garnotec.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Legal pages rendered in-app. One activity, three given pages
 * (terms, privacy, close). EXTRA_PAGE decides which one is shown.
 */
class TcLegalActivity : Activity() {

  /**
   * Callers put one of the three page values under EXTRA_PAGE. Matching is exact and
   * case-sensitive, so "Privacy" or any other string shows the terms page.
   */
  companion object {
    const val EXTRA_PAGE = "page"
    const val TERMS = "terms"
    const val PRIVACY = "privacy"
    const val CLOSE = "close"
  }

  /**
   * Everything on screen follows from the intent extra, so savedInstanceState is only forwarded to
   * super. The whole tree is rebuilt on each creation, including after a configuration change such
   * as rotation.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Only a missing extra is replaced with TERMS. An unknown string is kept as it is and reaches
    // the terms page through the else branches below, while the CLOSE check further down still
    // sees the raw value.
    val page = intent.getStringExtra(EXTRA_PAGE) ?: TERMS
    // Title and body are chosen by two separate when blocks with the same keys. A new page
    // therefore needs a branch in both, or it will show the terms title over its own body, or its
    // own title over the terms.
    val title = when (page) {
      PRIVACY -> "Privacy Policy"
      CLOSE -> "Close Account"
      else -> "Terms & Conditions"
    }

    // The root is a vertical stack with the title first, then the scroll view, which takes the
    // remaining height through its layout weight.
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.parseColor("#F6F7FB"))
      // Padding is given in dp and converted per device, e.g. 20dp becomes 60px at density 3.
      setPadding(dpToPx(20), dpToPx(14), dpToPx(20), dpToPx(24))
    }

    // The title doubles as the back control. The arrow-like prefix is only text, and a tap
    // anywhere on the TextView calls finish(), returning to whichever activity launched this one.
    root.addView(TextView(this).apply {
      text = "‹  $title"
      textSize = 22f
      setTextColor(Color.parseColor("#0F1724"))
      // Passing the view's current typeface keeps its family and only adds bold.
      setTypeface(typeface, Typeface.BOLD)
      setOnClickListener { finish() }
    })

    // A ScrollView accepts one direct child, so the card and the optional button both go into
    // content rather than into the scroll view itself.
    val scroll = ScrollView(this)
    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(0, dpToPx(20), 0, dpToPx(20))
    }

    // The body comes from fixed raw strings in this class, and nothing is loaded at run time.
    val body = when (page) {
      PRIVACY -> privacyText()
      CLOSE -> closeText()
      else -> termsText()
    }

    content.addView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      // TcUi.rect draws the card background with a white fill and TcTheme.CARD_BORDER for the
      // border. The qualified this@TcLegalActivity is needed because, inside apply, a bare this
      // refers to the LinearLayout.
      background = TcUi.rect(this@TcLegalActivity, Color.WHITE, 20, TcTheme.CARD_BORDER, 1)
      setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20))
      addView(TextView(this@TcLegalActivity).apply {
        text = body
        textSize = 14f
        setTextColor(TcTheme.NAVY_TEXT)
        // Adds 5dp of extra space to each line with a multiplier of 1, e.g. 10px of extra spacing
        // at density 2.
        setLineSpacing(dpToPx(5).toFloat(), 1f)
      })
    })

    // The close page links on to the account-closing screen.
    if (page == CLOSE) {
      // Width -1 is MATCH_PARENT and the height is a fixed 54dp, with an 18dp top margin
      // separating the button from the card above.
      content.addView(TcUi.primaryButton(this, "Continue to close account").apply {
        setOnClickListener {
          // This activity is not finished here, so backing out of the close-account screen returns
          // to this page.
          startActivity(Intent(this@TcLegalActivity, TcCloseAccountActivity::class.java))
        }
      }, LinearLayout.LayoutParams(-1, dpToPx(54)).apply { topMargin = dpToPx(18) })
    }

    scroll.addView(content)
    // A height of 0 with weight 1 lets the scroll view fill whatever space the title leaves.
    // Without the weight, the zero height would hide the scroll view entirely.
    root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
    setContentView(root)
  }

  /**
   * Multiplies by the display density and truncates toward zero instead of rounding, e.g. 5dp at
   * density 2.75 gives 13.75, which becomes 13.
   */
  private fun dpToPx(v: Int): Int = (v * resources.displayMetrics.density).toInt()

  /**
   * Each line of these raw strings starts at column 0, so trimIndent finds no common indent and
   * only drops the blank first and last lines. The text is therefore shown exactly as written, and
   * any dollar sign inside would start a Kotlin string template.
   */
  private fun termsText(): String = """
TALLYPAY TERMS & CONDITIONS

Effective date: 12 October 2026

Tallypay is operated by EXAMPLE TRADING COMPANY (Business Name Registration No. 0000000), 1 Sample Road, Example Town, Nigeria.

1. ABOUT TALLYPAY

Tallypay provides virtual top-up and digital services, including airtime, mobile data, electricity tokens, television subscriptions, examination PINs, wallet features and other supported services. Many services are delivered through third-party providers.

Tallypay is a digital services provider and is not a bank.

2. WHO CAN USE TALLYPAY

You must be at least 18 years old and able to enter a binding contract under Nigerian law. You must give accurate information when you register.

3. YOUR ACCOUNT

Keep your password, transaction PIN, verification codes and devices safe. You are responsible for activity carried out with your credentials until you tell us they may be compromised. We may ask you to verify your identity, for example with a BVN or NIN, before we enable or raise limits on some features.

4. WALLET

Your wallet balance is money you have added to use on Tallypay. It is not a bank account with Tallypay and does not earn interest.

You can add money by bank transfer to your dedicated account number, by card, or by other methods shown in the app. Your wallet is credited only after the payment provider confirms the payment. Transaction and daily limits apply, are shown in the app, and may change.

5. WALLET-TO-WALLET TRANSFERS

You can send money to another Tallypay user by entering their phone number. Before you confirm, check the recipient name shown (partly hidden for privacy) and the amount. A transfer you confirm with your PIN is final. We cannot reverse it because you chose the wrong person or amount, but we will help you contact the recipient. Where the law requires, or where we find fraud, Tallypay may restrict or reverse a transfer and will record the reason.

Transfers between Tallypay users are currently free. Fees may be introduced with notice, and will be shown before you confirm.

6. BANK TRANSFERS

When you transfer to a bank account, check the account number and the name returned before you confirm. Transfers are processed through banking partners. Fees are shown before you confirm. Delays can occur.

7. PURCHASES

You are responsible for checking phone numbers, smartcard numbers, meter numbers and other delivery details before confirming a purchase.

8. SERVICE DELIVERY

Delivery times depend on network operators and third-party service providers. Some transactions may be delayed.

9. PAYMENTS

Supported payment methods may include card payments, bank transfers and wallet balances. Card details are entered on the payment provider's secure page. Tallypay does not receive or store your card number or CVV.

10. FAILED TRANSACTIONS AND REFUNDS

If a purchase fails and the provider confirms it, the amount is returned to your wallet. If a transaction is pending, please wait for the final status before trying again. Airtime, data, tokens and PINs that were delivered, or sent to a wrong number you entered, are generally not refundable. Refunds depend on payment confirmation, provider status and your rights under Nigerian law. To raise an issue, contact support with the transaction reference.

11. ACCEPTABLE USE

You must not use Tallypay for unlawful activity, fraud, money laundering, or to receive or move money for someone else without our approval. You must not try to bypass limits, access other accounts, or interfere with the platform.

12. ACCOUNT SECURITY AND FRAUD

Never share your password, PIN or verification codes. Tallypay will never ask for them. We may delay, hold, restrict or ask you to verify a transaction or account to protect you or the platform, and we may report to the authorities where the law requires.

13. SUSPENSION AND TERMINATION

We may suspend or close an account for breach of these Terms, security or legal risk, or where the law requires. You may close your own account at any time as described below.

14. CLOSING YOUR ACCOUNT

You can close your account in the app, under Close Account. You must first withdraw any wallet balance and wait for pending transactions to finish. After closure, you can ask support to restore your account within 30 days. Records we must keep by law are kept as described in our Privacy Policy.

15. SERVICE AVAILABILITY

Tallypay may temporarily suspend services for maintenance, provider outages or security reasons.

16. LIMITATION OF LIABILITY

To the extent the law allows, Tallypay is not liable for indirect or consequential loss, for outages of banks, networks or other providers, or for loss caused by details you entered incorrectly or credentials you shared. Nothing in these Terms removes any right you have under Nigerian law that cannot be excluded.

17. COMPLAINTS AND DISPUTES

Please contact support first so we can resolve the issue. If it is not resolved, you may use any legal remedy available to you, including approaching the relevant Nigerian regulator. These Terms are governed by the laws of the Federal Republic of Nigeria.

18. CHANGES TO THESE TERMS

We will communicate material changes through the app or by email. Continued use after the effective date means you accept the updated Terms, where the law allows.

19. CONTACT

support@tallypay.example, 0800 000 0000.
""".trimIndent()

  /**
   * Uses the same raw-string and trimIndent handling as the terms text, and is shown only for the
   * privacy value.
   */
  private fun privacyText(): String = """
TALLYPAY PRIVACY POLICY

Effective date: 12 October 2026

1. WHO WE ARE

Tallypay is operated by EXAMPLE TRADING COMPANY (Business Name Registration No. 0000000), 1 Sample Road, Example Town, Nigeria. We decide how your personal information is used and are responsible for it under Nigerian data-protection law.

2. INFORMATION WE COLLECT

• Information you give us: your name, username, email address, phone number and password. Your password and PIN are stored in protected form.
• Identity verification details, such as BVN, NIN or date of birth, where we ask for them to enable certain features.
• Transaction information: purchases, wallet funding, transfers, amounts, references and provider responses.
• Device and technical information: device type, app version, IP address, notification token and security logs.
• Optional gateway features: SIM, SMS and USSD information needed to provide those features.
• Messages you send to support.

We do not collect or store your fingerprint or face data. Android performs biometric authentication on your device.

3. HOW WE USE INFORMATION

We use information to create and secure your account, process purchases and transfers, deliver services, provide support, prevent fraud and meet legal obligations. Our legal bases are performing our contract with you, complying with the law, our legitimate interests in security and fraud prevention, and your consent where required, for example for optional features.

4. WHO WE SHARE INFORMATION WITH

We share only what is needed with:
• payment and banking partners, such as Flutterwave, Paga and Kuda;
• providers that deliver airtime, data, electricity, TV and examination PIN services;
• Google Firebase, to send you notifications, and our email delivery provider;
• regulators, law-enforcement or courts where the law requires;
• professional advisers bound by confidentiality.

We do not sell your personal information.

5. CARD PAYMENTS

Card details are entered on the payment provider's secure page. Tallypay does not receive or store your card number or CVV.

6. WALLET TRANSFERS

When you look up a phone number to send money, we show a partly hidden name of the Tallypay account holder so you can confirm the recipient. We limit repeated lookups to protect users from misuse.

7. NOTIFICATIONS

You may receive transaction notifications, service updates and account-security alerts.

8. RETENTION

We keep personal information only as long as needed for the purposes above. We keep transaction, identity-verification and security records for the period required by Nigerian law, which can be several years, even after your account is closed. When we no longer need personal information, we delete or anonymise it.

9. YOUR RIGHTS

Under Nigerian data-protection law you may ask to access, correct or delete your personal information, to restrict or object to some uses, to receive a copy of your information, and to withdraw consent. We may not be able to delete information we must keep by law. You may also complain to the Nigeria Data Protection Commission.

10. ACCOUNT CLOSURE

You can close your account in the app. After a 30-day period in which support can restore it, we remove or anonymise personal details we no longer need. Records we must keep are retained securely and used only for legal, regulatory, fraud-prevention and dispute purposes.

11. SECURITY

We use technical and organisational safeguards to protect your information. No system is completely secure, so please protect your credentials. If a breach affects your information, we will notify you and the authorities as the law requires.

12. CHILDREN

Tallypay is not for people under 18, and we do not knowingly collect their information.

13. TRANSFERS OUTSIDE NIGERIA

Some providers, such as Google, may process information outside Nigeria. We use providers that apply appropriate safeguards.

14. CHANGES

We will tell you about material changes through the app or by email.

15. CONTACT

For privacy questions and requests: support@tallypay.example, 0800 000 0000, or the address above.
""".trimIndent()

  /**
   * Shown only for the close value, where the button below the card leads on. None of the
   * conditions this text lists are checked anywhere in this activity.
   */
  private fun closeText(): String = """
CLOSE YOUR TALLYPAY ACCOUNT

You can close your account in the app. You will be asked for your password, your 4-digit transaction PIN, and to type CLOSE.

BEFORE YOU CLOSE

Your account can't be closed while:
• you have a wallet balance. Withdraw it to your bank account first;
• a transfer, wallet funding or purchase is still pending;
• a scheduled transfer is being processed.

WHAT HAPPENS WHEN YOU CLOSE

• You are signed out and can't log in.
• Your wallet is locked and nobody can send money to it.
• Scheduled transfers are cancelled.
• Your devices and notifications are disconnected.
• We email you a confirmation.

RESTORING YOUR ACCOUNT

Contact support within 30 days to restore your account. After that period, we remove or anonymise your personal details.

WHAT WE KEEP

We keep transaction, security and financial records for as long as the law and our regulatory duties require. These records are stored securely and used only for those purposes.

SHARED LOGINS

If your login is linked to another account with us, contact support instead, so that account is not closed by mistake.

SUPPORT

support@tallypay.example or 0800 000 0000.
""".trimIndent()
}
