/*
 * Robolectric tests of the ride flow on MainActivity against DispatchStub. Before each test, a
 * joined driver is switched to available at a fixed position over the API. The server then creates
 * an offer on the screen's next state call, and the test waits for the offer box. Helpers hold the
 * accept button for a measured span of looper time, or click a ride button and wait for the next
 * step's label. The tests cover the offer countdown and expiry, accepting, skipping, the
 * arrive–start–finish flow, cancelling, chat and a refused step.
 */
package il.co.dalrevik.driver

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RideFlowTest {
    private lateinit var a: MainActivity
    private val ride get() = a.findViewById<View>(R.id.rideBox)

    /** An available driver on the map screen, with the stand-in's offer in the box. */
    @Before fun offered() {
        val p = Main.driver()
        // The server creates an offer only for a driver whose position it knows, so lat and lng
        // are sent with the switch. p.available then sets the app's own flag to match.
        runBlocking { Api.post(Config.AVAILABILITY, JSONObject().put("on", 1).put("lat", 32.08).put("lng", 34.78), p.token, p.installId) }
        p.available = true
        a = Main.open()
        TestEnv.waitFor("offer") { a.offerBox.isVisible }
    }

    @After fun close() = Main.close()

    /**
     * Moves the paused main looper's clock on by ms and runs every task that falls due, so delays
     * pass without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The down event is stamped at 0 and the up event at ms, and the looper clock moves by the
     * same ms between them. The button therefore sees a hold of exactly that length.
     */
    private fun press(ms: Long) {
        val b = Main.tv(a.offerBox, "החזיקו")
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idle(ms)
        b.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    /**
     * 50 ms over the hold threshold, so the press is past it.
     */
    private fun accepted() { press(ColorGuide.HOLD_MS + 50); TestEnv.waitFor("ride") { ride.isVisible } }

    private fun step(button: String, next: String) {
        Main.tv(ride, button).performClick()
        TestEnv.waitFor(next) { Main.text(ride).contains(next) }
    }

    @Test fun offerShowsInItsColourAndCountsDownToHurryAndOut() {
        assertEquals(ColorGuide.c(ColorGuide.NEAR), Main.tv(a.offerBox, "נסיעה בסביבה").currentTextColor)
        val clock = Main.tv(a.offerBox, "⏱")
        // The server allows 25 s to answer an offer, so the clock starts at 25.
        assertEquals("⏱ 25", clock.text)
        idle(18_500)
        // 25 − 18.5 leaves 6.5 seconds, which the clock shows as 7, already in the hurry colour.
        assertEquals("⏱ 7", clock.text)
        assertEquals(ColorGuide.c(ColorGuide.HURRY), clock.currentTextColor)
        // Another 7 s brings the total to 25.5 s, past the 25 s window, so the offer box closes
        // and the idle box comes back.
        idle(7_000)
        assertFalse(a.offerBox.isVisible)
        assertTrue(a.findViewById<View>(R.id.idleBox).isVisible)
    }

    @Test fun shortPressDoesNothingLongPressAccepts() {
        press(ColorGuide.HOLD_MS / 2)
        // Runs the looper once, so anything the short press set off has run before the check.
        TestEnv.waitFor { true }
        assertTrue(TestEnv.calls("offer_accept").isEmpty() && a.offerBox.isVisible)
        accepted()
        assertEquals(1, TestEnv.calls("offer_accept").size)
        assertFalse(a.offerBox.isVisible)
        assertTrue(Main.text(ride).contains("הגעתי לאיסוף"))
    }

    @Test fun skipHidesTheOfferAndTellsTheStandIn() {
        Main.tv(a.offerBox, "דילוג").performClick()
        TestEnv.waitFor("skip") { TestEnv.calls("offer_skip").isNotEmpty() && !a.offerBox.isVisible }
        assertTrue(a.findViewById<View>(R.id.idleBox).isVisible)
    }

    @Test fun arrivedStartFinishShowTheSummaryThenEarnings() {
        accepted()
        step("הגעתי", "התחלת נסיעה")
        step("התחלת נסיעה", "סיום נסיעה")
        Main.tv(ride, "סיום נסיעה").performClick()
        val fin = Main.dialog()
        Main.views(Main.root(fin)).filterIsInstance<EditText>().single().setText("42")
        fin.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Compared by identity: the wait ends when a new dialog, the summary, has replaced the
        // fare dialog.
        TestEnv.waitFor("summary") { Main.dialog() !== fin }
        val sum = Main.text(Main.root(Main.dialog()))
        // With a fare of 42 and a 12% commission, the commission is 5.04 and the net is 42 − 5.04
        // = 36.96, paid in cash.
        listOf("₪36.96", "₪42", "−₪5.04", "💵 מזומן").forEach { assertTrue(sum, sum.contains(it)) }
        assertFalse(ride.isVisible)
        val week = runBlocking { Rides.call(a, "earnings_week") }.json.getJSONObject("total")
        assertEquals(1, week.getInt("rides"))
        assertEquals(36.96, week.getDouble("net"), 0.001)
    }

    @Test fun cancelAfterArrivalWithTheFirstChoiceIsNoShow() {
        accepted()
        step("הגעתי", "התחלת נסיעה")
        Main.tv(ride, "ביטול").performClick()
        // Position 0 is the first reason in the list. The server accepts no_show only after
        // arrival, which the step above marked.
        Main.dialog().listView.performItemClick(null, 0, 0)
        TestEnv.waitFor("cancel") { !ride.isVisible }
        assertEquals("no_show", TestEnv.calls("ride_cancel").single()["reason"])
    }

    @Test fun chatShowsTheRidersMessageAndSendsOne() {
        accepted()
        Main.tv(ride, "צ'אט").performClick()
        val d = Main.dialog()
        assertTrue(Main.text(Main.root(d)).contains("אני מחכה בכניסה"))
        Main.views(Main.root(d)).filterIsInstance<EditText>().single().setText(" בדרך אליך ")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestEnv.waitFor("sent") { TestEnv.calls("msg_send").isNotEmpty() }
        // The call record keeps the body as the app sent it. The trimmed text therefore shows that
        // the app removes the spaces itself.
        assertEquals("בדרך אליך", TestEnv.calls("msg_send").single()["text"])
        assertEquals(1, TestEnv.calls("msgs_read").size)
    }

    @Test fun aRefusedStepToastsItsMessageAndPollsAgain() {
        accepted()
        val id = Rides.last!!.getJSONObject("ride").getInt("id")
        val polls = TestEnv.calls("state").size
        // Sends the start request directly, without marking arrival, so the server refuses it with
        // its own message.
        a.lifecycleScope.launch { a.act { StartRideRequest(a, id).run() } }
        // The poll count taken before the request must grow, which shows that a new state call
        // followed the refusal.
        TestEnv.waitFor("refusal") { Main.toast() == "יש לסמן הגעה לנקודת האיסוף לפני תחילת הנסיעה" && TestEnv.calls("state").size > polls }
    }
}
