package il.co.dalrevik.driver

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Alerts the driver about an offered ride:
 *   • app in the foreground → just ring.
 *   • otherwise → start the activity directly when overlay permission
 *     is granted, ring, and post a call-style full-screen notification.
 *  Only alerts once per offer id. */
object OfferAlert {
    /**
     * A fixed id means a newer offer replaces the earlier notification, and clear() can remove it.
     */
    const val ID = 2001
    /** True while the app is in the foreground; read by show(). */
    @Volatile
    var foreground: Boolean = false

    fun show(
        ctx: Context, offerId: Int,
        title: String = "🚖 נסיעה חדשה!",
        body: String = "לחצו כדי לראות ולקבל",
    ) {
        // Only the last notified id is kept. Offers A, B, A alert three times, while a repeat of
        // the same id alerts once. Ids of zero or less never alert.
        if (offerId <= 0 || Rides.notifiedOffer == offerId) return
        Rides.notifiedOffer = offerId
        AppEvents.emit(AppEvents.STATE)
        if (foreground) { ring(ctx); return }

        val open = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Android 10+ blocks activity starts from the background. Holding overlay permission
        // exempts the app. A failed start still falls through to the ring and the notification.
        if (Settings.canDrawOverlays(ctx)) {
            try { ctx.startActivity(open) } catch (_: Exception) {}
        }
        ring(ctx)

        // The tone and vibration have already played even when notifications are off.
        if (!DeviceInfo.notifications(ctx)) return  // notifications turned off
        // Request code 7 keeps this PendingIntent separate from Notify.openApp's code 0, even
        // though the intents match.
        val pending = PendingIntent.getActivity(
            ctx, 7, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, Notify.CH_ALERTS)
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(ContextCompat.getColor(ctx, R.color.gogo_yellow))
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setTimeoutAfter(25_000L)
            .setContentIntent(pending)
            .setFullScreenIntent(pending, true)
            .build()
        try { NotificationManagerCompat.from(ctx).notify(ID, n) } catch (_: SecurityException) {}
    }

    fun clear(ctx: Context) {
        NotificationManagerCompat.from(ctx).cancel(ID)
    }

    /** Plays the default notification tone once and a vibration pattern. */
    fun ring(ctx: Context) {
        // Sound and vibration are in separate try blocks, so a ringtone failure still lets the
        // phone vibrate.
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val r = RingtoneManager.getRingtone(ctx, uri)
            if (r != null) {
                // Ringtone.setLooping exists only from API 28.
                if (Build.VERSION.SDK_INT >= 28) r.isLooping = false
                r.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                r.play()
            }
        } catch (_: Exception) {}
        try {
            val vib = ctx.getSystemService(Vibrator::class.java)
            // Off/on timings in ms: buzz 400, 400, 600 with 200 ms gaps, 1.8 s in all. -1 plays it
            // once.
            vib?.vibrate(VibrationEffect.createWaveform(
                longArrayOf(0, 400, 200, 400, 200, 600), -1))
        } catch (_: Exception) {}
    }
}
