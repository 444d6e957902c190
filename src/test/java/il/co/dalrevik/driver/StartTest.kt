/*
 * Robolectric tests of the screen SplashActivity leads to for a new install, a logged-in driver
 * and a fully ready driver, with DispatchStub reset before each test.
 */
package il.co.dalrevik.driver

import android.Manifest
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.widget.ImageView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { TestEnv.fresh() }

    /** The screen the splash opens once it has run through. */
    private fun splashTarget(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        // stepMs moves the looper clock on by 100 ms each round, so the splash's delays run out.
        TestEnv.waitFor("the splash to finish", stepMs = 100) { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        return next!!.component!!.className
    }

    @Test fun splashClosedBeforeTheSpinStartsLeavesTheLogoStill() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val logo = splash.get().findViewById<ImageView>(R.id.logo)
        // The splash is destroyed right after setup. A second of looper time then passes, and the
        // logo must not have turned.
        splash.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(0f, logo.rotationY)
    }

    @Test fun newInstallGoesToLogin() {
        assertEquals(LoginActivity::class.java.name, splashTarget())
    }

    @Test fun loggedInDriverGoesToPermissionsAndSaysHello() {
        TestEnv.login(app).permsIntroDone = false
        assertEquals(PermissionsActivity::class.java.name, splashTarget())
        // The splash reports in with exactly one hello call.
        assertEquals(1, TestEnv.calls("hello").size)
    }

    @Test fun readyDriverGoesToTheMap() {
        TestEnv.login(app)
        // login leaves the intro marked done. With location permitted and switched on, nothing
        // stands between the splash and the map.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        assertEquals(MainActivity::class.java.name, splashTarget())
    }
}
