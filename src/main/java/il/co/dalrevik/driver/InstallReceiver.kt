/*
 * Handles the package installer's status broadcast for an app update. When the installer needs the
 * user's confirmation, a manual update with OfferAlert.foreground set launches the system prompt
 * at once; otherwise a silent notification opens it. Success and every other status go to
 * Updater.markResult, and a failed manual update also raises an alert with the installer's
 * message.
 */
package il.co.dalrevik.driver

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

/** Handles the package-installer result of an app update and tells the driver when needed. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val name = intent.getStringExtra("name") ?: ""
        val manual = intent.getBooleanExtra("manual", false)
        // A broadcast with no status reads as -999 and so falls into the failure branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // With no confirm intent, nothing is shown and no result is recorded.
                val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java) ?: return
                // Needed because the activity starts from a receiver context, not from an
                // activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Manual update with the app on screen → pop the system confirm straight away;
                // otherwise fall back to the notification tap.
                if (manual && OfferAlert.foreground) {
                    // If the launch throws, control falls through to the notification.
                    try { ctx.startActivity(confirm); return } catch (_: Exception) {}
                }
                if (!DeviceInfo.notifications(ctx)) return
                // With a fixed request code and FLAG_UPDATE_CURRENT, a newer confirm intent
                // replaces the older one.
                val pi = PendingIntent.getActivity(ctx, 4243, confirm,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val notif = NotificationCompat.Builder(ctx, Notify.CH_ALERTS)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setColor(ContextCompat.getColor(ctx, R.color.gogo_yellow))
                    .setContentTitle("⬆️ גרסה $name מוכנה")
                    .setContentText("לחיצה אחת להתקנה כשנוח לכם (כמה שניות)")
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setSilent(true).setAutoCancel(true)
                    .setContentIntent(pi).build()
                // Fixed id 3001 replaces an earlier ready notice.
                try { NotificationManagerCompat.from(ctx).notify(3001, notif) } catch (_: SecurityException) {}
            }
            PackageInstaller.STATUS_SUCCESS -> Updater.markResult(ctx, false)
            else -> {
                // The true flag records a failure, and this includes the missing-status case.
                Updater.markResult(ctx, true)
                // A manual update that failed: tell the driver why.
                if (manual) {
                    val why = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "לא ידוע"
                    Notify.alert(ctx, "⚠️ העדכון לא הותקן",
                        "נסו שוב מהתפריט → עדכון אפליקציה ($why)", 3002)
                }
            }
        }
    }
}
