package il.co.dalrevik.driver

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * שירות חזית בזמן שהנהג זמין: התראה קבועה, ומיקום לשרת
 * לכל היותר פעם ב-RemoteConfig.locationSec שניות.
 */
class DriverService : Service(), LocationListener {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var listening = false
    private var lastSent = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = Notify.serviceNotification(this, "ממתינים להצעות נסיעה")
        try {
            ServiceCompat.startForeground(this, Notify.ID_SERVICE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } catch (_: Exception) {
            // Android 14 refuses a location service without the location permission.
            stopSelf(); return START_NOT_STICKY
        }
        listen()
        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    private fun listen() {
        if (listening || !DeviceInfo.location(this)) return
        val lm = getSystemService(LocationManager::class.java)
        val ms = RemoteConfig.parse(Prefs(this).configJson).locationSec * 1000L
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { it in lm.allProviders }
            .forEach { lm.requestLocationUpdates(it, ms, 0f, this, Looper.getMainLooper()) }
        listening = true
    }

    override fun onLocationChanged(loc: Location) {
        val p = Prefs(this)
        val now = System.currentTimeMillis()
        // Both providers report; one heartbeat per locationSec is enough.
        if (now - lastSent < RemoteConfig.parse(p.configJson).locationSec * 1000L) return
        lastSent = now
        p.lastLocationAt = now
        scope.launch { DeviceSync.heartbeat(applicationContext, loc) }
    }

    override fun onDestroy() {
        running = false
        if (listening) getSystemService(LocationManager::class.java).removeUpdates(this)
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        @Volatile var running = false

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, DriverService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, DriverService::class.java))
        }
    }
}
