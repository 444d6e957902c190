/*
 * Reads permissions, system switches and battery state fresh on each call, keeping no state. The
 * checks build in tiers: location plus GPS is the required minimum, and the recommended set adds
 * background location, notifications and battery exemption. The JSON report also includes overlay
 * and install rights.
 */
package il.co.dalrevik.driver

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * קריאת מצב המכשיר.
 * מיקום + GPS דלוקים = מחויב.
 */
object DeviceInfo {

    /**
     * False for a denied or never-requested permission.
     */
    fun has(ctx: Context, perm: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

    fun location(ctx: Context) = has(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Background location became a separate permission in API 29, so older versions count it as
     * granted together with foreground location.
     */
    fun backgroundLocation(ctx: Context) =
        if (Build.VERSION.SDK_INT >= 29) has(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else true

    fun notifications(ctx: Context): Boolean =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    fun batteryUnrestricted(ctx: Context): Boolean {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    fun overlay(ctx: Context) = Settings.canDrawOverlays(ctx)

    fun canInstall(ctx: Context) = ctx.packageManager.canRequestPackageInstalls()

    /**
     * From API 28 this reads the overall location switch; older versions check only the GPS
     * provider, so network-only location counts as off.
     */
    fun gpsOn(ctx: Context): Boolean {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return if (Build.VERSION.SDK_INT >= 28) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /** מינימום נדרש: מיקום + GPS. */
    fun requiredOk(ctx: Context) = location(ctx) && gpsOn(ctx)

    /** כל המומלץ מאופשר. */
    fun allRecommendedOk(ctx: Context) =
        requiredOk(ctx) && backgroundLocation(ctx) && notifications(ctx) && batteryUnrestricted(ctx)

    /** מצב ההרשאות וההגדרות כ-JSON. */
    fun perms(ctx: Context): JSONObject = JSONObject()
        .put("loc", location(ctx))
        .put("bg_loc", backgroundLocation(ctx))
        .put("notif", notifications(ctx))
        .put("battery", batteryUnrestricted(ctx))
        .put("overlay", overlay(ctx))
        .put("gps", gpsOn(ctx))
        .put("install", canInstall(ctx))

    /** רמת סוללה + האם במטען. */
    fun battery(ctx: Context): Pair<Int, Boolean> {
        // Passing a null receiver registers nothing and just returns the last sticky battery
        // broadcast, which may be null.
        val i = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = i?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = i?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val status = i?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // Integer division gives the percentage: level 45 on scale 50 gives 90, while missing data
        // or a zero scale gives -1.
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else -1
        // A full battery counts as charging; an unknown status gives false.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        return pct to charging
    }

    /** יצרן ודגם המכשיר. */
    fun model(): String =
        (Build.MANUFACTURER + " " + Build.MODEL).trim()
}
