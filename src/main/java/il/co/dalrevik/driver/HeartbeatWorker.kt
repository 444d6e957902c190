/*
 * Periodic background work for a logged-in driver. schedule() enqueues a unique job named
 * "gogo_heartbeat" every 15 minutes, but only while a network connection exists. Each run restarts
 * DriverService when available is set and the service is not running, calls DeviceSync.heartbeat,
 * and calls Updater.check only if Updater.hasUpdate returns true.
 */
package il.co.dalrevik.driver

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * דופק תקופתי כל 15 דקות כשיש רשת: מפעיל מחדש את שירות הנהג אם הוא זמין,
 * שולח heartbeat ובודק עדכון.
 */
class HeartbeatWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val p = Prefs(applicationContext)
        // Every path returns success, so WorkManager never retries a run. Later runs still happen
        // on the period.
        if (!p.loggedIn) return Result.success()   // רק לנהג מחובר
        if (p.available && !DriverService.running) DriverService.start(applicationContext)
        DeviceSync.heartbeat(applicationContext, null)
        if (Updater.hasUpdate(applicationContext)) Updater.check(applicationContext)
        return Result.success()
    }

    companion object {
        fun schedule(ctx: Context) {
            // Fifteen minutes is WorkManager's minimum interval for periodic work.
            val work = PeriodicWorkRequest.Builder(HeartbeatWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an already enqueued job in place, so calling schedule repeatedly does
            // not reset its timing.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "gogo_heartbeat", ExistingPeriodicWorkPolicy.KEEP, work)
        }
    }
}
