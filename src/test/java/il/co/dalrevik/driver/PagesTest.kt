package il.co.dalrevik.driver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rides page, the server's web pages and the selfie screen. */
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { TestEnv.fresh(); TestEnv.login(app) }

    @Test fun ridesPageLoadsTheConfiguredUrl() {
        Prefs(app).configJson = """{"rides_url":"https://gogo-driver.example/rides"}"""
        val a = Robolectric.buildActivity(RidesActivity::class.java).setup().get()
        assertEquals("https://gogo-driver.example/rides", shadowOf(a.findViewById<WebView>(R.id.web)).lastLoadedUrl)
    }

    @Test fun ridesPageGivesTheLocationToItsOwnHostOnly() {
        Prefs(app).configJson = """{"rides_url":"https://gogo-driver.example/rides"}"""
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = Robolectric.buildActivity(RidesActivity::class.java).setup().get()
        val chrome = shadowOf(a.findViewById<WebView>(R.id.web)).webChromeClient
        val granted = mutableMapOf<String, Boolean>()
        for (o in listOf("https://gogo-driver.example/", "https://other.example/"))
            chrome.onGeolocationPermissionsShowPrompt(o) { origin, allow, _ -> granted[origin] = allow }
        assertEquals(mapOf("https://gogo-driver.example/" to true, "https://other.example/" to false), granted)
    }

    @Test fun webPageLoadsTheTicketUrl() {
        val intent = Intent(app, WebActivity::class.java).putExtra("page", "trip").putExtra("id", 7)
        val a = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        val web = findWeb(a)
        TestEnv.waitFor("the page") { shadowOf(web).lastLoadedUrl != null }
        val ticket = TestEnv.calls("web_ticket").single()
        assertEquals("trip" to 7L, ticket["page"] to ticket["id"])
        assertTrue(shadowOf(web).lastLoadedUrl.contains("page=trip"))
    }

    @Test fun selfieWithoutACameraCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = Robolectric.buildActivity(SelfieActivity::class.java).setup().get()
        TestEnv.waitFor("the camera check", stepMs = 50) { a.isFinishing }
        assertEquals("לא נמצאה מצלמה קדמית", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }

    private fun findWeb(a: Activity): WebView {
        fun find(v: android.view.View): WebView? = v as? WebView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(a.window.decorView)!!
    }
}
