/*
 * Creates the app's two notification channels and builds the notifications posted to them. The
 * low-importance status channel carries the ongoing foreground-service notification, and the
 * high-importance alerts channel carries alert(). On Android 8 and later, channels() has to run
 * before anything is posted, because a notification on a channel that does not exist is not shown.
 * Both builders open MainActivity through openApp().
 */
package il.co.dalrevik.driver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Notification channels, alerts and the foreground service notification. */
object Notify {
    /**
     * Channel ids are stored by the system. A new id makes a new channel instead of changing the
     * existing one.
     */
    const val CH_STATUS = "status"
    const val CH_ALERTS = "alerts"
    const val ID_SERVICE = 1001

    fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel is allowed, and the system keeps the user's importance
        // choice, so calling this on every start does no harm.
        nm.createNotificationChannel(NotificationChannel(
            CH_STATUS, "מצב זמינות", NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "מופיעה כשאתם זמינים לנסיעות"
            setShowBadge(false)
        })
        nm.createNotificationChannel(NotificationChannel(
            CH_ALERTS, "נסיעות והודעות", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "נסיעות חדשות והודעות מהמוקד"
            enableVibration(true)
        })
    }

    fun openApp(ctx: Context): PendingIntent {
        // NEW_TASK is needed to launch from a non-activity context. SINGLE_TOP reuses an activity
        // already on top instead of stacking another one.
        val i = Intent(ctx, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with UPDATE_CURRENT returns the same PendingIntent on each call,
        // refreshed with this intent. IMMUTABLE is required when targeting Android 12 and later.
        return PendingIntent.getActivity(
            ctx, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Ongoing notification for the foreground service. */
    fun serviceNotification(ctx: Context, text: String): Notification =
        NotificationCompat.Builder(ctx, CH_STATUS)
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(ContextCompat.getColor(ctx, R.color.gogo_yellow))
            .setContentTitle("DalreVik · זמין לנסיעות")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp(ctx))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()

    /** High-priority alert. */
    fun alert(ctx: Context, title: String, body: String, id: Int = (System.currentTimeMillis() % 100000).toInt()) {
        // The default id is the current time modulo 100000, in the range 0–99999, so alerts posted
        // at different milliseconds usually stack instead of replacing each other.
        if (!DeviceInfo.notifications(ctx)) return  // notifications turned off
        val n = NotificationCompat.Builder(ctx, CH_ALERTS)
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(ContextCompat.getColor(ctx, R.color.gogo_yellow))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(ctx))
            .build()
        // notify throws SecurityException when notification permission is missing; the alert is
        // then dropped without notice.
        try { NotificationManagerCompat.from(ctx).notify(id, n) } catch (_: SecurityException) {}
    }
}
