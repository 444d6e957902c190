package il.co.dalrevik.driver

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageInstaller
import android.location.Location
import android.location.LocationManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** HeartbeatWorker, BootReceiver, DriverService and the self-update, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        TestEnv.fresh(); Rides.last = null; DriverService.running = false
    }

    private fun sessions() = app.packageManager.packageInstaller.allSessions
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test fun workerRestartsServiceSendsHeartbeatAndInstallsUpdate() {
        TestEnv.login(app).available = true
        val w = TestListenableWorkerBuilder<HeartbeatWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { w.doWork() })
        assertEquals(DriverService::class.java.name, startedService())
        assertEquals(1, TestEnv.calls("heartbeat").size)
        assertEquals(1, TestEnv.calls("apk").size)
        assertEquals(1, sessions().size)
        assertTrue(Updater.sp(app).getLong("pending_at", 0) > 0)
    }

    @Test fun bootRestartsOnlyLoggedInAvailableDriver() {
        val wm = WorkManager.getInstance(app)
        wm.cancelUniqueWork("gogo_heartbeat").result.get()
        fun scheduled() = wm.getWorkInfosForUniqueWork("gogo_heartbeat").get().any { it.state == WorkInfo.State.ENQUEUED }
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(startedService())
        assertFalse(scheduled())

        TestEnv.login(app).available = true
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(DriverService::class.java.name, startedService())
        assertTrue(scheduled())
    }

    @Test fun serviceShowsNotificationAndSendsLocation() {
        TestEnv.login(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val ctl = Robolectric.buildService(DriverService::class.java).create().startCommand(0, 1)
        assertTrue(DriverService.running)
        val n = shadowOf(ctl.get()).lastForegroundNotification
        assertEquals("ממתינים להצעות נסיעה", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        fun fix(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 34.78; accuracy = 8f; time = System.currentTimeMillis()
        }
        lm.simulateLocation(fix(32.08))
        TestEnv.waitFor("location heartbeat") { TestEnv.calls("heartbeat").isNotEmpty() }
        assertEquals(32.08, (TestEnv.calls("heartbeat").single()["lat"] as Number).toDouble(), 1e-9)
        val at = Prefs(app).lastLocationAt
        lm.simulateLocation(fix(32.09))                               // within locationSec: not sent
        TestEnv.waitFor { true }
        assertEquals(at, Prefs(app).lastLocationAt)

        ctl.destroy()
        assertFalse(DriverService.running)
    }

    @Test fun updateWithWrongShaIsRefused() {
        TestEnv.login(app).configJson = JSONObject()
            .put("latest_version_code", 17).put("apk_sha256", "0".repeat(64)).toString()
        assertEquals("הקובץ שהורד פגום – ננסה שוב", runBlocking { Updater.check(app, manual = true) })
        assertEquals(1, TestEnv.calls("apk").size)
        assertTrue(sessions().isEmpty())
    }

    @Test fun installResultsAreMarked() {
        val sp = Updater.sp(app)
        sp.edit().putLong("pending_at", 5L).apply()
        fun result(status: Int) = InstallReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))
        result(PackageInstaller.STATUS_SUCCESS)
        assertEquals(0L, sp.getLong("pending_at", -1))
        assertEquals(0L, sp.getLong("failed_at", 0))
        result(PackageInstaller.STATUS_FAILURE)
        assertTrue(sp.getLong("failed_at", 0) > 0)
    }
}
