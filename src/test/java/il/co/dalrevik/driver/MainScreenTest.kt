package il.co.dalrevik.driver

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The map screen's test steps, shared with RideFlowTest. */
object Main {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var prefs: Prefs
    var ctl: ActivityController<MainActivity>? = null

    /** A logged-in driver on a fresh stand-in; [located]: location granted, on, with a fix. */
    fun driver(located: Boolean = true): Prefs {
        TestEnv.fresh(); Rides.notifiedOffer = 0
        ColorGuide.markSeen(app)
        if (located) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val lm = shadowOf(app.getSystemService(LocationManager::class.java))
            lm.setLocationEnabled(true)
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 32.08; longitude = 34.78; time = System.currentTimeMillis() })
        }
        // Rides.last cleared after the login's round trip, which outlasts the last test's calls.
        return TestEnv.login(app).also { prefs = it; Rides.last = null }
    }

    fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { ctl = it }.get()
    /** Ends the screen, so that its AppEvents collector does not outlive the test. */
    fun close() { ctl?.let { c -> runCatching { c.pause().stop().destroy() } }; ctl = null }

    fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    fun text(v: View) = views(v).filterIsInstance<TextView>().joinToString("|") { it.text }
    fun tv(v: View, s: String) = views(v).filterIsInstance<TextView>().first { it.text.contains(s) }
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun root(d: AlertDialog) = d.window!!.decorView
    fun toast(): String = ShadowToast.getTextOfLatestToast() ?: ""
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @After fun close() = Main.close()

    private fun item(a: MainActivity, s: String) = Main.tv(a.findViewById(R.id.menu), s).performClick()
    private fun toggleText(a: MainActivity) = a.findViewById<TextView>(R.id.toggleText).text.toString()

    @Test fun mapAndSheetShowTheState() {
        Main.driver()
        val a = Main.open()
        assertTrue(a.findViewById<View>(R.id.map).isShown && a.findViewById<View>(R.id.sheet).isShown)
        TestEnv.waitFor("state") { a.findViewById<TextView>(R.id.prioText).text == "80" }
        assertEquals("₪0", a.findViewById<TextView>(R.id.todayNet).text)
        assertEquals("מחובר", a.findViewById<TextView>(R.id.connText).text)
        assertEquals("לא זמין", toggleText(a))
        assertTrue(a.findViewById<View>(R.id.idleBox).isVisible)
    }

    @Test fun toggleTakesTheDriverOnAndOff() {
        Main.driver()
        val a = Main.open()
        val idle = { !a.findViewById<View>(R.id.toggleProgress).isVisible }
        a.findViewById<View>(R.id.toggle).performClick()
        TestEnv.waitFor("on") { Main.prefs.available && idle() }
        val on = TestEnv.calls("availability").last()
        assertEquals(1L, on["on"]); assertEquals(32.08, on["lat"])
        assertEquals(DriverService::class.java.name, shadowOf(Main.app).nextStartedService?.component?.className)
        assertEquals("זמין לנסיעות", toggleText(a))
        a.findViewById<View>(R.id.toggle).performClick()
        TestEnv.waitFor("off") { !Main.prefs.available && idle() }
        assertEquals(0L, TestEnv.calls("availability").last()["on"])
        assertEquals("לא זמין", toggleText(a))
    }

    @Test fun refusedAvailabilityShowsItsDialogAndLeavesTheToggle() {
        Main.driver(located = false)
        val a = Main.open()
        a.findViewById<View>(R.id.toggle).performClick()
        TestEnv.waitFor("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("צריך מיקום כדי להתחבר – הפעילו GPS", Main.dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(Main.prefs.available)
        assertEquals("לא זמין", toggleText(a))
    }

    @Test fun menuOpensTheScreensAndDials() {
        Main.driver().configJson = """{"rides_url":"http://127.0.0.1/rides","support_phone":"03-1234567"}"""
        val a = Main.open()
        val next = { shadowOf(a).nextStartedActivity }
        mapOf("פורטל" to EarningsActivity::class.java, "ביצועים" to PerformanceActivity::class.java, "חיובים" to BillingActivity::class.java, "האזור האישי" to WebActivity::class.java,
            "הנסיעות שלי" to RidesActivity::class.java, "הרשאות" to PermissionsActivity::class.java).forEach { (s, c) ->
            item(a, s); assertEquals(s, c.name, next().component?.className)
        }
        a.findViewById<View>(R.id.btnRides).performClick()
        assertEquals(RidesActivity::class.java.name, next().component?.className)
        item(a, "מוקד")
        assertEquals("tel:03-1234567", next().dataString)
        item(a, "הצבעים")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun refreshAndUpdateToastTheirStatus() {
        Main.driver()
        val a = Main.open()
        item(a, "רענון")
        TestEnv.waitFor("refresh") { Main.toast() == "🔄 עודכן" }
        item(a, "עדכון")
        TestEnv.waitFor("update") { Main.toast().startsWith("⬆️") }
        assertEquals("⬆️ מתקין גרסה 2.6", Main.toast())
    }

    @Test fun bitNumberIsSavedOrRefusedByTheServer() {
        Main.driver()
        val a = Main.open()
        fun bit(n: String) {
            item(a, "ביט")
            val d = Main.dialog()
            Main.views(Main.root(d)).filterIsInstance<EditText>().single().setText(n)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        bit("050 1234567")
        TestEnv.waitFor("saved") { Main.toast() == "💙 נשמר: 050-1234567" }
        bit("")
        TestEnv.waitFor("refused") { Main.toast().startsWith("מספר הטלפון לביט לא תקין") }
    }

    @Test fun logoutClearsTheTokenTellsTheStandInAndOpensLogin() {
        Main.driver()
        val a = Main.open()
        item(a, "התנתקות")
        Main.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestEnv.waitFor("logout") { a.isFinishing }
        assertNull(Main.prefs.token)
        assertEquals(1, TestEnv.calls("logout").size)
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun appEventsRestartAndLogoutReachTheScreen() {
        Main.driver()
        val a = Main.open()
        AppEvents.emit(AppEvents.RESTART)
        TestEnv.waitFor("restart") { Main.ctl!!.get() !== a && a.isDestroyed }
        val b = Main.ctl!!.get()
        AppEvents.emit(AppEvents.LOGOUT)
        TestEnv.waitFor("logout") { b.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(b).nextStartedActivity.component?.className)
    }
}
