/*
 * Robolectric tests of PermissionsActivity against the shared DispatchStub. Each test starts from
 * a reset server and a newly joined driver, builds the screen, and finds its permission rows by
 * the icon text in each row. The tests check the labels of granted and ungranted rows, that
 * continue stays blocked until location is both permitted and switched on, that going on opens
 * MainActivity and records the intro as done, and that the cache row deletes files.
 */
package il.co.dalrevik.driver

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * TestEnv.login marks the permission intro as done, so it is set back here to make the screen
     * behave as on a first visit.
     */
    @Before fun setUp() { TestEnv.fresh(); TestEnv.login(app).permsIntroDone = false }

    private fun screen() = Robolectric.buildActivity(PermissionsActivity::class.java).setup().get()

    /**
     * Looks only at the direct children of the list. first throws when no row carries the icon,
     * and that fails the test.
     */
    private fun row(a: Activity, icon: String): View {
        val list = a.findViewById<LinearLayout>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.icon).text == icon }
    }

    @Test fun showsEachPermissionAndSendsAHeartbeat() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = screen()
        assertEquals("✓ מאושר", row(a, "📍").findViewById<TextView>(R.id.action).text)
        assertEquals("אישור", row(a, "🔋").findViewById<TextView>(R.id.action).text)
        TestEnv.waitFor("the heartbeat") { TestEnv.calls("heartbeat").isNotEmpty() }
    }

    @Test fun continueNeedsLocationAndGps() {
        val a = screen()
        a.findViewById<View>(R.id.btnContinue).performClick()
        assertEquals("צריך לאשר מיקום ולהדליק GPS", ShadowToast.getTextOfLatestToast())
        // Nothing is granted and location is off, so the click must stop at the toast and start no
        // screen.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun continueWithoutTheRecommendedAsksThenOpensMain() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        val a = screen()
        a.findViewById<View>(R.id.btnContinue).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Continuing with only location granted brings up a confirmation dialog, and its positive
        // button goes on. The main screen opens only after the looper runs, so the test waits for
        // it.
        TestEnv.waitFor("the main screen") { shadowOf(a).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertTrue(Prefs(app).permsIntroDone)
    }

    @Test fun cacheRowClearsTheCache() {
        // A 3000-byte file in the app's cache directory, which must be gone after the click.
        val junk = File(app.cacheDir, "junk").apply { writeBytes(ByteArray(3000)) }
        val a = screen()
        row(a, "🧹").findViewById<View>(R.id.action).performClick()
        assertFalse(junk.exists())
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("נוקה ("))
    }
}
