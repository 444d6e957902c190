package il.co.dalrevik.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Device sync with the stand-in, and pushes through PushService. */
@RunWith(RobolectricTestRunner::class)
class DeviceSyncTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() { TestEnv.fresh() }

    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(PushService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("x").setData(mapOf(*data)).build())

    @Test fun loginSendsHelloAndHeartbeatFetchesNewerConfig() {
        Robolectric.buildActivity(LoginActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("gogodriver://code/${TestEnv.CODE}"))).setup()
        val p = Prefs(app)
        TestEnv.waitFor("device id") { p.deviceId > 0 }
        assertEquals(p.installId, TestEnv.calls("hello").single()["install_id"])

        assertTrue(runBlocking { DeviceSync.heartbeat(app, null) }.ok)
        assertTrue(p.lastServerOk > 0)
        assertEquals(1, p.configVersion)
        assertTrue(RemoteConfig.parse(p.configJson).ridesUrl.startsWith(System.getProperty("gogo.base")!!))
        runBlocking { DeviceSync.heartbeat(app, null) }          // same version: not fetched again
        assertEquals(1, TestEnv.calls("config").size)
    }

    @Test fun unauthorizedReplyLogsOut() {
        val p = TestEnv.login(app)
        p.token = "stale"
        assertFalse(runBlocking { DeviceSync.heartbeat(app, null) }.ok)
        assertFalse(p.loggedIn)
        assertTrue(p.lastServerFail > 0)
    }

    @Test fun pushedCommandsRunOnceAndAreAcked() {
        val p = TestEnv.login(app)
        listOf("ping" to 1, "ping" to 1, "refresh_config" to 2, "reset_app" to 3, "fly" to 4, "logout" to 5)
            .forEach { (cmd, id) -> push("cmd" to cmd, "id" to "$id") }
        assertEquals(listOf(1 to true, 2 to true, 3 to true, 4 to false, 5 to true),
            TestEnv.calls("ack").map { (it["id"] as Number).toInt() to it["ok"] })
        assertEquals(1, TestEnv.calls("config").size)
        assertEquals(1, TestEnv.calls("hello").size)             // reset_app reports at once
        assertFalse(p.loggedIn)
    }

    @Test fun offerAlertsOnceAndCancelledRideIsNotified() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        OfferAlert.foreground = false; Rides.notifiedOffer = 0
        val real = app.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(real)
        push("type" to "offer", "offer_id" to "77")
        assertEquals(1, nm.size())
        real.cancelAll()
        push("type" to "offer", "offer_id" to "77")
        assertEquals(0, nm.size())

        push("type" to "ride", "event" to "cancelled", "ride_id" to "5", "by" to "customer")
        val n = nm.allNotifications.single().extras
        assertEquals("❌ הנסיעה בוטלה", n.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("הנסיעה #5 בוטלה על ידי הלקוח", n.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
