/*
 * Robolectric tests of the earnings, day, ride detail, performance and billing screens against
 * DispatchStub. drive joins a driver and completes credit rides over the API, so the server holds
 * known amounts. A screen is then built, and the test searches the texts of its content view,
 * running the looper until a given text appears. The money figures follow the server's 12%
 * commission on each fare.
 */
package il.co.dalrevik.driver

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Uses the same zone as the server's day, week and month boundaries, so the dates compared
     * here agree with the server's.
     */
    private val today = LocalDate.now(ZoneId.of("Asia/Jerusalem"))

    @Before fun setUp() { TestEnv.fresh() }

    /** Logs in, goes available and completes one credit ride per fare through the app's Rides calls. */
    private fun drive(vararg fares: Double) = runBlocking {
        val p = TestEnv.login(app)
        assertTrue(Api.post(Config.AVAILABILITY, JSONObject().put("on", true).put("lat", 32.08).put("lng", 34.78), p.token, p.installId).ok)
        for (f in fares) {
            // An available driver with no ride gets an offer on the next state call.
            val offer = Rides.state(app).json.getJSONObject("offer")
            val ride = Rides.accept(app, offer.getInt("id")).json.getJSONObject("ride").getInt("id")
            assertTrue(Rides.arrived(app, ride).ok && Rides.start(app, ride).ok)
            assertTrue(Rides.complete(app, ride, f, "credit").ok)
        }
    }

    /**
     * Lists a view and all of its descendants depth-first, with the view itself first.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(v: View) = views(v).filterIsInstance<TextView>()
    private fun find(a: ScreenActivity, s: String) = texts(a.content).firstOrNull { it.text.contains(s) }
    /**
     * Polls until the text is found, then searches again to return the view.
     */
    private fun await(a: ScreenActivity, s: String): TextView { TestEnv.waitFor("\"$s\"") { find(a, s) != null }; return find(a, s)!! }
    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next screen that
     * was opened.
     */
    private fun next(a: Activity): Intent = shadowOf(a).nextStartedActivity.also { assertNotNull(it) }

    @Test fun earningsWeekShowsTotalsDaysAndMovesBetweenWeeks() {
        drive(50.0, 42.5)   // net 44 + 37.40
        val a = Robolectric.buildActivity(EarningsActivity::class.java).setup().get()
        // Both rides end today, so the week total is the sum of both nets.
        await(a, "₪81.40")
        await(a, "🚖 2 נסיעות")
        // One row for each day, Sunday to Saturday.
        assertEquals(7, texts(a.content).count { it.text.startsWith("יום ") })
        assertNotNull(find(a, "· היום"))

        await(a, "‹ שבוע קודם").performClick()
        await(a, "🚖 0 נסיעות")
        // dayOfWeek counts Monday as 1 and Sunday as 7, so % 7 gives the days since Sunday. On a
        // Wednesday (3) this steps back 3 days, and on a Sunday it steps back none. The server
        // finds the week's Sunday the same way.
        val sunday = today.minusDays(today.dayOfWeek.value % 7L)
        assertEquals(sunday.minusDays(7).toString(), TestEnv.calls("earnings_week").last()["date"])
        assertNull(find(a, "· היום"))

        await(a, "שבוע הבא ›").performClick()
        await(a, "🚖 2 נסיעות")
        assertEquals(sunday.toString(), TestEnv.calls("earnings_week").last()["date"])
        // The current week has no next week: its button does nothing.
        find(a, "שבוע הבא ›")!!.performClick()
        // Three requests: the first load, the previous week and the return. The last click sends
        // none.
        assertEquals(3, TestEnv.calls("earnings_week").size)
    }

    @Test fun dayOpensItsRidesAndARideItsDetail() {
        drive(50.0, 42.5)
        val week = Robolectric.buildActivity(EarningsActivity::class.java).setup().get()
        (await(week, "· היום").parent.parent as View).performClick()
        // The click went to the today row, two levels above its label, and that row opens the day
        // screen.
        val dayIntent = next(week)
        assertEquals(today.toString(), dayIntent.getStringExtra("date"))

        val day = Robolectric.buildActivity(DayActivity::class.java, dayIntent).setup().get()
        // 37.40 is the net of the 42.50 ride: 42.50 − 5.10.
        await(day, "₪37.40")
        assertTrue(day.titleView.text.contains(today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))))
        assertNotNull(find(day, "עמלת GoGo"))
        assertEquals(2, texts(day.content).count { it.text.contains("💳 אשראי") })
        (find(day, "₪44")!!.parent as View).performClick()
        // The parent of the ₪44 text is the row of the ride with the 50 fare.
        val rideIntent = next(day)

        val ride = Robolectric.buildActivity(RideDetailActivity::class.java, rideIntent).setup().get()
        await(ride, "עמלת GoGo (12%)")
        assertEquals("נסיעה #${rideIntent.getIntExtra("id", 0)} · ${today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}", ride.titleView.text)
        assertTrue(ride.content.getChildAt(0) is MapView)
        val rows = texts(ride.content).map { it.text.toString() }
        // A net of 44, the fare of 50, and a commission of 6, which is 12% of 50.
        assertTrue(rows.toString(), rows.containsAll(listOf("₪44", "מונה", "₪50", "−₪6", "💳 אשראי")))
    }

    @Test fun performanceShowsRingAcceptanceAndRules() {
        drive(50.0, 42.5)   // +2 per ride from 80
        val a = Robolectric.buildActivity(PerformanceActivity::class.java).setup().get()
        await(a, "איך הקדימות זזה")
        // The ring, then the acceptance bar.
        assertEquals(listOf(84, 100), views(a.content).filterIsInstance<ProgressBar>().map { it.progress })
        assertNotNull(find(a, "84"))
        assertNotNull(find(a, "100%"))
        // Both offers were accepted, so acceptance is 2 out of 2, or 100%.
        assertNotNull(find(a, "קיבלת 2 מתוך 2 הצעות"))
        assertNotNull(find(a, "כל נסיעה שהושלמה"))
        assertNotNull(find(a, "נסיעה הושלמה"))
    }

    @Test fun billingShowsPlanCurrentPeriodAndSettlements() {
        drive(50.0, 42.5)
        val a = Robolectric.buildActivity(BillingActivity::class.java).setup().get()
        await(a, "חבר GoGo · עמלה 12%")
        val fmt = DateTimeFormatter.ofPattern("MM/yyyy")
        await(a, "⏳ התקופה הנוכחית · " + YearMonth.now(ZoneId.of("Asia/Jerusalem")).format(fmt))
        // Both rides were paid by credit, so both count toward the month's collected money: 50 +
        // 42.50.
        assertNotNull(find(a, "אשראי + 💼 עסקיות (2)"))
        assertNotNull(find(a, "₪92.50"))
        // 92.50 credit − 11.10 commission − 99 fee
        assertNotNull(find(a, "חסר (עד עכשיו)"))
        // The result is −17.60, which the screen shows as the shortfall so far.
        assertNotNull(find(a, "₪17.60"))
        // Last month, no rides: the fee was charged to the card.
        await(a, YearMonth.now(ZoneId.of("Asia/Jerusalem")).minusMonths(1).format(fmt))
        // With no rides, last month's estimate is −99, below zero, so its settlement is marked as
        // charged.
        assertNotNull(find(a, "חויב בכרטיס"))
        assertNotNull(find(a, "💳 חיוב מהכרטיס"))
        assertNull(find(a, "עוד אין התחשבנויות"))
    }

    @Test fun refusedCallShowsItsMessageAndRetries() {
        val a = Robolectric.buildActivity(PerformanceActivity::class.java).setup().get()
        // No driver has joined yet, so the server answers 401 with its disconnected message and
        // the screen offers a retry.
        await(a, "החשבון נותק מהמערכת")
        TestEnv.login(app)
        await(a, "נסו שוב").performClick()
        await(a, "איך הקדימות זזה")
        assertNull(find(a, "נסו שוב"))
        // Two performance calls: the refused first load and the retry.
        assertEquals(2, TestEnv.calls("performance").size)
    }
}
