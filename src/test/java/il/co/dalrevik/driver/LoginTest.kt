package il.co.dalrevik.driver

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { TestEnv.fresh() }

    private fun screen(data: String? = null): LoginActivity = Robolectric.buildActivity(
        LoginActivity::class.java, Intent(app, LoginActivity::class.java).apply { data?.let { setData(Uri.parse(it)) } }
    ).setup().get()

    /** Whether [a] has started [cls] (the first launch also opens the signup screen). */
    private fun started(a: Activity, cls: Class<*>): Boolean {
        while (true) { if ((shadowOf(a).nextStartedActivity ?: return false).component?.className == cls.name) return true }
    }

    private fun loggedIn(a: LoginActivity) {
        TestEnv.waitFor("the login") { started(a, PermissionsActivity::class.java) }
        assertTrue(Prefs(app).loggedIn)
        assertEquals(1, TestEnv.calls("join").size)
        assertEquals(1, TestEnv.calls("hello").size)
    }

    @Test fun typedCodeWithSpacesLogsIn() {
        val a = screen()
        a.findViewById<EditText>(R.id.code).setText(TestEnv.CODE.chunked(2).joinToString(" "))
        a.findViewById<View>(R.id.btnLogin).performClick()
        loggedIn(a)
    }

    @Test fun linkLogsInStraightAway() = loggedIn(screen("gogodriver://code/${TestEnv.CODE}"))

    @Test fun copiedCodeFillsItselfIn() {
        (app.getSystemService(ClipboardManager::class.java)).setPrimaryClip(ClipData.newPlainText("", "123-456"))
        val a = screen()
        a.onWindowFocusChanged(true)
        assertEquals(TestEnv.CODE, a.findViewById<EditText>(R.id.code).text.toString())
        loggedIn(a)
    }

    @Test fun shortAndWrongCodesShowTheirErrors() {
        val a = screen()
        val error = a.findViewById<TextView>(R.id.error)
        a.findViewById<EditText>(R.id.code).setText("12345")
        a.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals("הקוד הוא 6 ספרות", error.text.toString())
        assertTrue(TestEnv.calls("join").isEmpty())
        a.findViewById<EditText>(R.id.code).setText("999999")
        a.findViewById<View>(R.id.btnLogin).performClick()
        TestEnv.waitFor("the refusal") { error.text.contains("הקוד לא נכון") && error.visibility == View.VISIBLE }
        assertTrue(!Prefs(app).loggedIn && a.findViewById<View>(R.id.btnLogin).isEnabled)
    }

    @Test fun supportCallDialsTheConfiguredNumber() {
        val a = screen()
        fun dialled(): String? { a.findViewById<View>(R.id.call).performClick(); return shadowOf(a).nextStartedActivity.data?.toString() }
        assertEquals("tel:050-0000000", dialled())
        Prefs(app).configJson = """{"support_phone":"03-5551234"}"""
        assertEquals("tel:03-5551234", dialled())
    }

    @Test fun codeRulesForLinksAndClipboard() {
        assertEquals("123456", CodePaste.fromUri(Uri.parse("gogodriver://code/12-34-56")))
        assertEquals("654321", CodePaste.fromUri(Uri.parse("gogodriver://x?c=654321")))
        assertNull(CodePaste.fromUri(Uri.parse("https://code/123456")))
        assertNull(CodePaste.fromUri(Uri.parse("gogodriver://code/12345")))
        val cm = app.getSystemService(ClipboardManager::class.java)
        fun clip(t: String): String? { cm.setPrimaryClip(ClipData.newPlainText("", t)); return CodePaste.fromClipboard(app) }
        assertEquals("246810", clip("קוד הכניסה שלך ל-GoGo: 246 810"))
        assertNull(clip("הזמנה 12345678 אושרה"))
        assertNull(clip("שלום 246810"))
        CodePaste.tried("246810")
        assertNull(clip("246810"))
    }
}
