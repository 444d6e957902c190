/*
 * Robolectric tests of SignupActivity against DispatchStub, covering the sign-up form, document
 * uploads and joining by code. Views are found by exact text anywhere in the window. pickFor
 * answers the document chooser and the picker as the system would. Uploads are checked through the
 * server's records of docs.php requests, including the numbers read from a page and whether a page
 * is added or replaces earlier ones.
 */
package il.co.dalrevik.driver

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignupTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { TestEnv.fresh() }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>()
    /**
     * Matches the exact text. first throws when nothing matches.
     */
    private fun find(a: Activity, s: String) = texts(a).first { it.text.toString() == s }
    /**
     * Unlike find, this also needs the view to be on screen.
     */
    private fun shown(a: Activity, s: String) = texts(a).any { it.text.toString() == s && it.isShown }

    /** Taps [label], takes "gallery / PDF" in the chooser and answers the picker with [f]. */
    private fun pickFor(a: SignupActivity, label: String, f: File) {
        find(a, label).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // The item at position 1 above is the chooser's second choice, and its request must open a
        // document picker.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        // Delivers the picked file to the activity as the picker's result.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    @Test fun formRefusesMissingNameThenSignsUp() {
        val a = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        val f = views(a.window.decorView).filterIsInstance<EditText>() // name, phone, ID, business, join code
        views(a.window.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        // The phone, ID and business number are filled in, and the name is left empty.
        f[1].setText("050-1234567"); f[2].setText("123456782"); f[3].setText("514000000")
        find(a, "הרשמה").performClick()
        assertTrue(shown(a, "⚠️ חסר: שם מלא"))
        // No signup call reached the server, so the missing name is caught in the app.
        assertTrue(TestEnv.calls("signup").isEmpty())

        f[0].setText("דנה כהן")
        find(a, "הרשמה").performClick()
        TestEnv.waitFor("status view") { shown(a, "השלמת מסמכים") }
        assertTrue(a.prefs.onboardToken!!.isNotBlank())
        // The ID number went in a separate signup_ids call after the signup itself.
        assertEquals("123456782", TestEnv.calls("signup_ids").single()["id_number"])
        assertTrue(shown(a, "רישיון נהיגה (עם מספר ת.ז.)"))
    }

    @Test fun documentUploadsSendFileNumbersAndPages() {
        // Signs up directly with the server and stores its token, so the activity opens straight
        // on the document list.
        val r = runBlocking { Api.post(Config.SIGNUP, JSONObject().put("name", "דנה כהן").put("phone", "0501234567")
            .put("id_number", "123456782").put("business_number", "514000000").put("terms", true)) }
        val t = r.json.getString("token")
        Prefs(app).onboardToken = t
        val a = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        TestEnv.waitFor("docs") { shown(a, "רישיון נהיגה (עם מספר ת.ז.)") }
        val img = File(a.cacheDir, "lic.png").apply {
            // An 8×8 PNG to upload.
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        // The licence (first row) from the gallery: no numbers can be read here, so the stand-in says "unread".
        pickFor(a, "📤 העלאה", img)
        TestEnv.waitFor("upload") { ShadowToast.getTextOfLatestToast() != null }
        val d = TestEnv.calls("docs").single()
        // file_size is the length of the file part as the server measured it, and it must equal
        // the file on disk.
        assertEquals("license", d["type"]); assertEquals("0", d["append"]); assertEquals(img.length(), d["file_size"])
        assertFalse(d.containsKey("numbers"))
        assertEquals("✓ הועלה. לא הצלחנו לקרוא את המספרים מהתמונה – נציג יבדוק ידנית (אפשר גם לצלם שוב, חד יותר)", ShadowToast.getTextOfLatestToast())

        // Numbers read from a page go along; a wrong ID number is a mismatch.
        val p = a.postFile(t, "license", true, img.readBytes(), "p2.png", "image/png", listOf("12", "999999999"))
        assertEquals("mismatch", p.optString("auto"))
        // The numbers arrive as one comma-joined form field.
        assertEquals("12,999999999", TestEnv.calls("docs")[1]["numbers"])

        // A third page through "➕ עוד עמוד" is appended, and the mismatch offers a re-shoot.
        pickFor(a, "➕ עוד עמוד", img)
        TestEnv.waitFor("re-shoot dialog") {
            ShadowDialog.getLatestDialog()?.let { dl -> dl.isShowing && views(dl.window!!.decorView).any { (it as? TextView)?.text == "🔎 המספר לא נקרא" } } == true
        }
        // An append of 1 keeps the earlier pages instead of replacing them.
        assertEquals("1", TestEnv.calls("docs")[2]["append"])
    }

    @Test fun joinCodeShowsErrorThenLogsIn() {
        val a = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        val code = views(a.window.decorView).filterIsInstance<EditText>().last()
        // 000000 matches neither the join code nor any code given to a sign-up, so the server
        // refuses it.
        code.setText("000000"); a.codeBtn!!.performClick()
        TestEnv.waitFor("code error") { a.codeErr!!.isShown }
        assertEquals("⚠️ הקוד לא נכון או שפג תוקפו", a.codeErr!!.text.toString())

        code.setText(TestEnv.CODE); a.codeBtn!!.performClick()
        var next: Intent? = null
        TestEnv.waitFor("login") { next = shadowOf(a).nextStartedActivity; next != null }
        assertEquals(PermissionsActivity::class.java.name, next!!.component!!.className)
        // After joining, the app is logged in, has dropped the sign-up token and is closing the
        // sign-up screen.
        assertTrue(a.prefs.loggedIn && a.prefs.onboardToken == null && a.isFinishing)
    }
}
