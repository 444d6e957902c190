package il.co.dalrevik.driver

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

import org.json.JSONObject

/** Code-entry screen: exchanges a six-digit code for this driver's token. */
class LoginActivity : AppCompatActivity() {

    private lateinit var code: EditText
    private lateinit var error: TextView
    private lateinit var btn: Button
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Edge.setup(this)
        setContentView(R.layout.activity_login)
        Edge.pad(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

        code = findViewById(R.id.code)
        error = findViewById(R.id.error)
        btn = findViewById(R.id.btnLogin)
        progress = findViewById(R.id.progress)

        btn.setOnClickListener { login() }
        code.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) { login(); true } else false
        }

        // Open signup when tapped.
        val signup = findViewById<TextView>(R.id.signup)
        val prefs = Prefs(this)
        // Signup already submitted: label the entry as its status.
        if (!prefs.onboardToken.isNullOrBlank()) {
            signup.text = "📋 ההרשמה שלי – בבדיקה ›"
        }
        signup.setOnClickListener {
            startActivity(Intent(this, SignupActivity::class.java))
        }

        // A code in the launching link logs in straight away. Otherwise a driver
        // with a pending signup goes to its status screen.
        val fromLink = CodePaste.fromUri(intent?.data)
        // A code from a link takes priority over a pending signup.
        if (fromLink != null) {
            code.setText(fromLink)
            login()
        } else if (savedInstanceState == null && !prefs.onboardToken.isNullOrBlank()) {
            startActivity(Intent(this, SignupActivity::class.java))
        } else if (savedInstanceState == null) {
            // First launch without a code or signup: show signup once.
            val ui = getSharedPreferences("gogo_ui", MODE_PRIVATE)
            if (!ui.getBoolean("join_shown", false)) {
                // The flag is saved before the screen opens, so signup shows at most once even if
                // the driver backs out.
                ui.edit().putBoolean("join_shown", true).apply()
                startActivity(Intent(this, SignupActivity::class.java))
            }
        }

        // Dial the support number from the remote config.
        findViewById<View>(R.id.call).setOnClickListener {
            // Config is re-read on every tap, so the latest stored number is dialled.
            val phone = RemoteConfig.parse(Prefs(this).configJson).supportPhone
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
        }
    }

    /** A link opened while this screen is running logs in with its code. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        CodePaste.fromUri(intent.data)?.let {
            code.setText(it)
            login()
        }
    }

    /** On focus, a code copied to the clipboard fills itself in. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The enabled check skips a paste while a login is running. The blank check never
        // overwrites typed input.
        if (hasFocus && btn.isEnabled && code.text.isBlank()) {
            CodePaste.fromClipboard(this)?.let {
                code.setText(it)
                login()
            }
        }
    }

    private fun login() {
        // Non-digits are dropped, so "12 34 56" becomes "123456". More than six digits passes the
        // check below and is sent as is.
        val digits = code.text.toString().filter { it.isDigit() }
        // Mark a complete code as tried.
        if (digits.length == 6) CodePaste.tried(digits)
        if (digits.length < 6) {
            showError("הקוד הוא 6 ספרות")
            return
        }
        busy(true)
        lifecycleScope.launch {
            val prefs = Prefs(this@LoginActivity)
            val r = Api.post(Config.JOIN, JSONObject()
                .put("code", digits)
                .put("device_name", "GoGo · ${DeviceInfo.model()}")
                .put("platform", "android"),
                installId = prefs.installId)
            val token = r.json.optString("token")
            // A reply without a token counts as failure even when the call succeeds.
            if (!r.ok || token.isBlank()) {
                busy(false)
                showError(r.msg("הקוד לא נכון או שפג תוקפו"))
                return@launch
            }
            loggedIn(this@LoginActivity, r.json)
        }
    }

    private fun busy(b: Boolean) {
        btn.isEnabled = !b
        btn.alpha = if (b) 0.5f else 1f
        progress.visibility = if (b) View.VISIBLE else View.GONE
        // Starting work hides any earlier error. Ending it leaves the error for showError to set.
        if (b) error.visibility = View.GONE
    }

    private fun showError(m: String) {
        error.text = m
        error.visibility = View.VISIBLE
    }

    companion object {
        /** After a good code, here and on the signup screen: a full driver now, on to the permissions screen. */
        suspend fun loggedIn(a: Activity, json: JSONObject) {
            val prefs = Prefs(a)
            // Token stored before anything else can fail → a good code is never lost.
            prefs.token = json.optString("token")
            prefs.driverName = json.optJSONObject("driver")?.optString("name")
            prefs.onboardToken = null   // now a full driver
            // No FCM token yet: wait briefly for one before the device hello.
            if (prefs.fcmToken.isNullOrBlank()) {
                // Capped at 4 s. A timeout or error leaves the FCM token blank, and the hello
                // still goes out.
                withTimeoutOrNull(4_000L) {
                    try { prefs.fcmToken = FirebaseMessaging.getInstance().token.await() } catch (_: Exception) {}
                }
            }
            DeviceSync.hello(a.applicationContext)
            HeartbeatWorker.schedule(a.applicationContext)
            // Clearing the task keeps Back from returning to this screen after login.
            a.startActivity(Intent(a, PermissionsActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            a.finish()
        }
    }
}
