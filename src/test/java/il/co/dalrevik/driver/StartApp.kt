package il.co.dalrevik.driver

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test (the default run leaves it out): starts the app in its host, Robolectric, as Android
 * does (App from the manifest, then the launcher's SplashActivity), runs the splash through and
 * prints the screen it lands on. `gogo.base` points it at a running stand-in; without it, one is
 * started here. See the README.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        if (System.getProperty("gogo.base") == null) TestEnv.stub
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        var next: Intent? = null
        TestEnv.waitFor("the splash", stepMs = 100) { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        val screen = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<android.app.Activity>, next).setup().get()
        println("GoGo driver started against ${Config.API}: SplashActivity -> ${screen.javaClass.simpleName}")
    }
}
