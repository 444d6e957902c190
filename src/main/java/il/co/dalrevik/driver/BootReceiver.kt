package il.co.dalrevik.driver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * מחזיר את הנהג לפעולה אחרי אתחול הטלפון ואחרי עדכון האפליקציה.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val p = Prefs(ctx)
        // אחרי עדכון עצמי: ניקוי, סימון התוצאה וחזרה למסך הפתיחה אם אפשר
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            // This branch runs only after the app itself is updated. Boot also reaches the checks
            // below.
            Updater.cleanup(ctx)
            Updater.markResult(ctx, false)
            var relaunched = false
            // Relaunch is tried only with overlay permission and a logged-in driver. A failed
            // start falls back to the notification.
            if (Updater.shouldRelaunch(ctx) && Settings.canDrawOverlays(ctx) && p.loggedIn) {
                try {
                    ctx.startActivity(Intent(ctx, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    relaunched = true
                } catch (_: Exception) {}
            }
            // אי-אפשר לחזור אוטומטית: התראה ברורה
            if (!relaunched) Notify.alert(ctx, "✅ GoGo נהגים עודכנה", "גרסה ${BuildConfig.VERSION_NAME} מותקנת", 3003)
        }
        // A logged-out driver gets no heartbeat and no service after boot or update.
        if (!p.loggedIn) return
        HeartbeatWorker.schedule(ctx)
        // The foreground service restarts only if the driver was marked available.
        if (p.available) DriverService.start(ctx)
    }
}
