/*
 * Posts app notifications. show() first registers the four channels, then builds a tap intent that
 * reopens MainActivity with a destination extra. It then picks a channel and a system category
 * from the caller's category string and posts the notification under notificationId. Category
 * strings are trimmed and lowercased before matching, and the whole sequence is wrapped so that a
 * failure is logged rather than thrown.
 */
package com.garnotec.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import com.garnotec.vtu.R

object NotificationHelper {
    private const val CHANNEL_MONEY = "teleclasp_money_v4"
    private const val CHANNEL_SERVICE = "teleclasp_services_v1"
    private const val CHANNEL_SECURITY = "teleclasp_security_v1"
    private const val CHANNEL_OFFERS = "teleclasp_offers_v1"

    const val CATEGORY_MONEY = "money"
    const val CATEGORY_SERVICE = "service"
    const val CATEGORY_SECURITY = "security"
    const val CATEGORY_OFFER = "offer"

    /**
     * Matching ignores case and surrounding spaces, so " Security " maps to the security channel.
     * An empty or unknown string, as well as "money", falls through to the money channel.
     */
    private fun channelId(category: String) = when (category.trim().lowercase()) {
        CATEGORY_SERVICE -> CHANNEL_SERVICE
        CATEGORY_SECURITY -> CHANNEL_SECURITY
        CATEGORY_OFFER -> CHANNEL_OFFERS
        else -> CHANNEL_MONEY
    }

    /**
     * This runs on every show(). Re-creating a channel that already exists does not reset the
     * importance or vibration the user may have changed, so edits here mainly reach new installs
     * or new channel ids.
     */
    private fun ensureChannels(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channels = listOf(
            NotificationChannel(CHANNEL_MONEY, "Money & payments", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Wallet credits, transfers, purchases and payment status"
                enableVibration(true)
                // Vibration timings are in milliseconds, alternating off and on: start at once,
                // buzz 120, pause 80, buzz 180.
                vibrationPattern = longArrayOf(0, 120, 80, 180)
                // A private channel hides the notification content on a secure lock screen; only
                // the offers channel below shows it in full.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
            NotificationChannel(CHANNEL_SECURITY, "Account & security", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Important Billam account and security alerts"
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
            NotificationChannel(CHANNEL_SERVICE, "Service updates", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Service fulfilment, support and important Billam updates"
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
            NotificationChannel(CHANNEL_OFFERS, "Offers & discover", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "New products, campaigns and offers from Billam"
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
        manager.createNotificationChannels(channels)
    }

    fun show(
        context: Context,
        title: String,
        message: String,
        notificationId: Int,
        category: String = CATEGORY_MONEY,
        destination: String = "activity"
    ) {
        try {
            ensureChannels(context)
            // The destination is normalised and capped at 40 characters before it travels as an
            // extra to MainActivity.
            val safeDestination = destination.trim().lowercase().take(40)
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK allows starting from a non-Activity context, and CLEAR_TOP with
                // SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("notification_destination", safeDestination)
            }
            // Using notificationId as the request code gives each id its own PendingIntent.
            // Showing the same id again replaces the earlier destination extra through
            // FLAG_UPDATE_CURRENT.
            val pending = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val channel = channelId(category)
            val normalizedCategory = category.trim().lowercase()
            // Text is clipped to 120 characters for the title, 240 for the collapsed view and 1200
            // for the expanded view. Auto-cancel dismisses the notification on tap, and
            // only-alert-once keeps a repost under the same id silent.
            val notification = Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_teleclasp_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_billam_notification_large))
                .setColor(Color.parseColor("#F26A00"))
                .setContentTitle(title.take(120))
                .setContentText(message.take(240))
                .setStyle(Notification.BigTextStyle().bigText(message.take(1200)))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setCategory(
                    when (normalizedCategory) {
                        // Money and service both map to CATEGORY_MESSAGE; only security and offer
                        // get their own system categories.
                        CATEGORY_SECURITY -> Notification.CATEGORY_STATUS
                        CATEGORY_OFFER -> Notification.CATEGORY_PROMO
                        else -> Notification.CATEGORY_MESSAGE
                    }
                )
                .build()
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting with an existing id replaces that notification rather than adding a second
            // one.
            manager.notify(notificationId, notification)
        } catch (error: Throwable) {
            // Any failure, such as a missing resource or service, is logged and swallowed, so
            // callers never receive an exception.
            Logger.log(context, "Notification failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }
}
