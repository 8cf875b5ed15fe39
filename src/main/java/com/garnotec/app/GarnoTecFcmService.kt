/*
 * Receives Firebase Cloud Messaging token refreshes and data pushes, turning each push into one
 * notification. A new token is first written to shared preferences and then handed to
 * TokenInitializer. For a push, onMessageReceived reads an event name from the data map and looks
 * up per-event fallback text through defaultsFor. It fills gaps from the payload, narrows category
 * and destination to fixed sets, picks a notification id and passes everything to
 * NotificationHelper.show. Events that move money also send a WALLET_CHANGED broadcast limited to
 * this app's package.
 */
package com.garnotec.app

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class GarnoTecFcmService : FirebaseMessagingService() {

    /**
     * Per-event fallback values used when the payload leaves a field out; every category and
     * destination that defaultsFor puts here is already one the normalizers return unchanged.
     */
    private data class Defaults(
        val title: String,
        val message: String,
        val category: String,
        val destination: String
    )

    /**
     * The token is stored under "fcm_token" in "garnotec_prefs" before the sync call, so a local
     * copy is kept whatever the sync does.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("GarnoTecFCM", "FCM token refreshed")

        // Save locally first.
        getSharedPreferences("garnotec_prefs", MODE_PRIVATE)
            .edit()
            .putString("fcm_token", token)
            .apply()

        // Sync the refreshed token to the customer.
        TokenInitializer.syncStoredTokenToCustomer(applicationContext, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Only the data map is read; nothing else on the RemoteMessage affects the notification.
        val data = remoteMessage.data

        // The event key wins over type, and with neither the name becomes service_update, which
        // defaultsFor sends to its generic else branch. Trimming and lowercasing mean "
        // Wallet_Funded " matches wallet_funded.
        val event = (data["event"] ?: data["type"] ?: "service_update")
            .trim()
            .lowercase()

        Log.d("GarnoTecFCM", "Push received: event=$event")

        val defaults = defaultsFor(event)

        // A missing or whitespace-only title falls back to the event default rather than showing
        // an empty heading.
        val title = data["title"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: defaults.title

        // Three-step fallback: message, then body, each skipped when blank, then defaultMessage,
        // which may build text from the amount field.
        val message = data["message"]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: data["body"]
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            ?: defaultMessage(event, data, defaults.message)

        // Unlike title and message, a category or destination that is present but blank does not
        // fall back to the default: it goes straight to the normalizer, which turns it into
        // service or home.
        val category = normalizeCategory(data["category"] ?: defaults.category)
        val destination = normalizeDestination(data["destination"] ?: defaults.destination)
        // A payload id that parses as an Int is used as given; otherwise one is derived from the
        // event, campaign_id and the current time. The remainder of hashCode by 1,000,000 lies in
        // -999,999..999,999, abs makes it 0..999,999, so the id lands in 3000..1,002,999. Because
        // the time is part of the key, two identical pushes normally get different ids.
        val notificationId = data["notification_id"]?.toIntOrNull() ?: run {
            val base = "${event}|${data["campaign_id"].orEmpty()}|${System.currentTimeMillis()}"
            3000 + kotlin.math.abs(base.hashCode() % 1_000_000)
        }

        NotificationHelper.show(
            this,
            title,
            message,
            notificationId,
            category,
            destination
        )

        // When the push says money changed, tell the app so the wallet can refresh.
        val walletEvents = setOf(
            "payment_received",
            "wallet_credited",
            "wallet_funded",
            "airtime_purchase_successful",
            "data_purchase_successful",
            "electricity_purchase_successful",
            "cable_purchase_successful",
            "betting_funding_successful",
            "bank_transfer_successful",
            "transfer_completed",
            "recharge_pin_successful",
            "education_purchase_successful",
            "esim_purchase_successful",
            "renewal_success"
        )
        // The set matches the money-moving success events of defaultsFor plus renewal_success, so
        // renewal failures send no broadcast. setPackage keeps the broadcast inside this app's own
        // package.
        if (event in walletEvents) {
            sendBroadcast(Intent("com.garnotec.app.WALLET_CHANGED").setPackage(packageName))
        }
    }

    /**
     * Maps a normalized event to fallback text, category and destination. Several aliases share
     * one entry, and any unknown event, including the service_update default, gets the generic
     * else entry.
     */
    private fun defaultsFor(event: String): Defaults = when (event) {
        "payment_received",
        "wallet_credited",
        "wallet_funded" -> Defaults(
            title = "Money received",
            message = "Your Billam wallet has been updated.",
            category = "money",
            destination = "wallet"
        )
        "airtime_purchase_successful" -> Defaults(
            title = "Airtime delivered",
            message = "Your airtime purchase was completed successfully.",
            category = "money",
            destination = "airtime"
        )
        "data_purchase_successful" -> Defaults(
            title = "Data delivered",
            message = "Your data purchase was completed successfully.",
            category = "money",
            destination = "data"
        )
        "electricity_purchase_successful" -> Defaults(
            title = "Electricity payment successful",
            message = "Your electricity payment was completed.",
            category = "money",
            destination = "power"
        )
        "cable_purchase_successful" -> Defaults(
            title = "TV payment successful",
            message = "Your TV subscription was completed successfully.",
            category = "money",
            destination = "cable"
        )
        "betting_funding_successful" -> Defaults(
            title = "Betting account funded",
            message = "Your betting account was funded successfully.",
            category = "money",
            destination = "betting"
        )
        "bank_transfer_successful" -> Defaults(
            title = "Transfer successful",
            message = "Your bank transfer was completed successfully.",
            category = "money",
            destination = "bank_transfer"
        )
        "transfer_completed" -> Defaults(
            title = "Transfer completed",
            message = "Your transfer was completed successfully.",
            category = "money",
            destination = "airtime_cash"
        )
        "recharge_pin_successful" -> Defaults(
            title = "Recharge PIN ready",
            message = "Your recharge PIN is ready to view.",
            category = "service",
            destination = "recharge_pin"
        )
        "esim_purchase_successful" -> Defaults(
            title = "Travel eSIM ready",
            message = "Your Travel eSIM is ready.",
            category = "service",
            destination = "esim"
        )
        "education_purchase_successful" -> Defaults(
            title = "Education PIN ready",
            message = "Your education PIN is ready to view.",
            category = "service",
            destination = "education"
        )
        "renewal_success" -> Defaults(
            title = "Auto-renew done",
            message = "Your scheduled purchase went through.",
            category = "money",
            destination = "home"
        )
        "renewal_low_balance",
        "renewal_paused",
        "renewal_failed" -> Defaults(
            title = "Auto-renew needs attention",
            message = "Open Billam to check your auto-renew.",
            category = "money",
            destination = "home"
        )
        "support_reply" -> Defaults(
            title = "Billam Support replied",
            message = "You have a new response to your support request.",
            category = "service",
            destination = "support"
        )
        "service_notice",
        "maintenance" -> Defaults(
            title = "Billam service update",
            message = "There's an important service update.",
            category = "service",
            destination = "home"
        )
        "account_security",
        "security_alert" -> Defaults(
            title = "Account security",
            message = "There's an important update about your Billam account.",
            category = "security",
            destination = "security"
        )
        "referral_campaign",
        "invite_campaign" -> Defaults(
            title = "Invite & Earn",
            message = "See what's new with Invite & Earn.",
            category = "offer",
            destination = "invite"
        )
        "promotion",
        "campaign",
        "new_product",
        "offer" -> Defaults(
            title = "Discover something new",
            message = "There's something new for you on Billam.",
            category = "offer",
            destination = "home"
        )
        else -> Defaults(
            title = "Billam",
            message = "You have a new Billam update.",
            category = "service",
            destination = "home"
        )
    }

    /**
     * Builds the last-resort message. Only the three wallet-credit events and transfer_completed
     * use the amount field, inserting its trimmed text as is, so amount 500 gives a sentence
     * starting with 500. A missing or blank amount returns fallback, the event's default message.
     */
    private fun defaultMessage(
        event: String,
        data: Map<String, String>,
        fallback: String
    ): String {
        val amount = data["amount"]?.trim().orEmpty()

        return when (event) {
            "payment_received",
            "wallet_credited",
            "wallet_funded" ->
                if (amount.isNotEmpty()) "$amount was added to your Billam wallet." else fallback

            "transfer_completed" ->
                if (amount.isNotEmpty()) "Transfer of $amount completed successfully." else fallback

            else -> fallback
        }
    }

    /**
     * Folds synonyms into four categories, and anything unrecognized, including an empty string,
     * becomes service. For example " Promo" becomes offer and account becomes security.
     */
    private fun normalizeCategory(value: String): String = when (value.trim().lowercase()) {
        "money", "financial", "payment" -> "money"
        "offer", "promotion", "marketing", "promo", "offers", "discover" -> "offer"
        "security", "account" -> "security"
        else -> "service"
    }

    /**
     * Allow-list of destinations: a known value passes through trimmed and lowercased, and
     * anything else, such as a typo or an empty string, goes to home. activity and add_money are
     * accepted from payloads even though no default uses them.
     */
    private fun normalizeDestination(value: String): String {
        val clean = value.trim().lowercase()
        return when (clean) {
            "home",
            "wallet",
            "activity",
            "airtime",
            "data",
            "power",
            "cable",
            "betting",
            "bank_transfer",
            "recharge_pin",
            "education",
            "esim",
            "airtime_cash",
            "add_money",
            "invite",
            "support",
            "security" -> clean
            else -> "home"
        }
    }
}
