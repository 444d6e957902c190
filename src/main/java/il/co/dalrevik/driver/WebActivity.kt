/*
 * Shows a server-issued page inside an in-app WebView under a custom title bar. onCreate builds
 * the bar, the WebView and a spinner, then open() asks Rides.call for a "web_ticket" and loads the
 * returned url, offering retry or close on failure. The WebView client keeps only https links to
 * the site's own host inside the view and hands other links to outside apps. File-upload requests
 * from the page are answered from the camera or a document picker through the shared fileCb, shot
 * and shotUri fields.
 */
package il.co.dalrevik.driver

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import java.io.File

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * חלון אתר בתוך האפליקציה: מבקשים מהשרת כתובת (web_ticket) וטוענים אותה בוביו.
 */
class WebActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var titleView: TextView
    private lateinit var loading: ProgressBar
    /**
     * Pending upload callback from the page. It is set in onShowFileChooser, answered once with
     * either URIs or null, and then cleared, so it is non-null only while a chooser is open.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * The photo file and its content URI are set together by camera() and read back when the
     * TakePicture result arrives.
     */
    private var shotUri: Uri? = null
    private var shot: File? = null

    // בחירת קובץ מהגלריה/PDF
    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        fileCb?.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray()); fileCb = null
    }
    // צילום ישיר ל-WebView
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = shot; val u = shotUri
        // The photo is passed on only when capture reported success and the file holds data. In
        // every other case the callback gets null, which tells the page that nothing was chosen.
        fileCb?.onReceiveValue(if (ok && f != null && f.length() > 0 && u != null) arrayOf(u) else null)
        fileCb = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Edge.setup(this)
        val (root, bar, title) = Ui.screen(this, intent.getStringExtra("title") ?: "") { goBack() }
        titleView = title
        bar.addView(Ui.text(this, "⟳", 22f, true, gravity = Gravity.CENTER).apply {
            layoutParams = LinearLayout.LayoutParams(Ui.dp(this@WebActivity, 52), Ui.dp(this@WebActivity, 56))
            setOnClickListener { web.reload() }
        })
        // גוף: דפדפן + ספינר
        val frame = FrameLayout(this)
        web = WebView(this)
        frame.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        loading = ProgressBar(this)
        frame.addView(loading, FrameLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44), Gravity.CENTER))
        root.addView(frame, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)
        Edge.pad(frame, top = false, bottom = true)

        CookieManager.getInstance().setAcceptCookie(true)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            userAgentString = userAgentString + " GoGoDriverApp/${BuildConfig.VERSION_NAME}"
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // Navigation stays in the WebView only for https URLs on the site's host.
                // Everything else, including http on the same host, returns true and is sent to an
                // outside app via ACTION_VIEW.
                if (u.scheme == "https" && u.host == Uri.parse("https://gogo-driver.example").host) return false
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) { toast("אין אפליקציה שפותחת את זה") }
                return true
            }
            override fun onPageFinished(v: WebView, url: String?) {
                loading.visibility = View.GONE
                // Titles that start with "http" are skipped so that a raw URL never replaces the
                // caption.
                v.title?.let { if (it.isNotBlank() && !it.startsWith("http")) titleView.text = it }
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
                // An earlier callback that is still open is answered with null before being
                // replaced, so the page is never left waiting on a request that no longer gets a
                // reply.
                fileCb?.onReceiveValue(null); fileCb = cb
                val types = p.acceptTypes.filter { it.isNotBlank() }.ifEmpty { listOf("image/*") }
                // When the page asks for capture, the camera opens directly without showing the
                // choice dialog.
                if (p.isCaptureEnabled) { camera(); return true }
                val opts = arrayOf("📷 צילום", if (types.any { it.contains("pdf") }) "🖼 גלריה / PDF" else "🖼 מהגלריה")
                // Item 0 is the camera and item 1 launches the picker with the filtered types.
                // Cancelling the dialog answers the callback with null.
                AlertDialog.Builder(this@WebActivity).setItems(opts) { _, w ->
                    if (w == 0) camera() else pickFile.launch(types.toTypedArray())
                }.setOnCancelListener { fileCb?.onReceiveValue(null); fileCb = null }.show()
                return true
            }
            override fun onReceivedTitle(v: WebView, title: String?) { if (!title.isNullOrBlank() && !title.startsWith("http")) titleView.text = title }
            override fun onPermissionRequest(request: PermissionRequest) { // הרשאות רק לדפי האתר
                // Camera and microphone requests are granted in full only when the requesting
                // origin's host matches the site. All other origins are denied.
                if (request.origin.host == Uri.parse("https://gogo-driver.example").host) request.grant(request.resources) else request.deny()
            }
        }
        // The system back action uses the same history-first logic as the arrow in the title bar.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { goBack() } })
        open()
    }

    private fun open() {
        loading.visibility = View.VISIBLE
        // The ticket request always carries a page, defaulting to "earnings". A date is added only
        // when it is present, and an id only when it is positive. For example, open(ctx, "trip",
        // id = 7) sends {"page":"trip","id":7}.
        val req = JSONObject().put("page", intent.getStringExtra("page") ?: "earnings")
        intent.getStringExtra("date")?.let { req.put("date", it) }
        if (intent.getIntExtra("id", 0) > 0) req.put("id", intent.getIntExtra("id", 0))
        lifecycleScope.launch {
            // This runs in lifecycleScope, so a pending call is cancelled if the activity is
            // destroyed first.
            val r = Rides.call(applicationContext, "web_ticket", req)
            val url = r.json.optString("url")
            // On success the spinner stays visible until onPageFinished hides it.
            if (r.ok && url.isNotBlank()) { web.loadUrl(url) }
            else {
                loading.visibility = View.GONE
                // The dialog cannot be cancelled, so the user must either retry, which calls
                // open() again and builds the same request, or close the activity.
                AlertDialog.Builder(this@WebActivity)
                    .setMessage("⚠️ " + (r.msg("לא הצלחנו לפתוח. בדקו אינטרנט ונסו שוב.")))
                    .setPositiveButton("נסו שוב") { _, _ -> open() }
                    .setNegativeButton("סגירה") { _, _ -> finish() }
                    .setCancelable(false).show()
            }
        }
    }

    private fun camera() {
        // Each photo gets a new timestamped file under cache/shots.
        val dir = File(cacheDir, "shots").apply { mkdirs() }
        shot = File(dir, "web_${System.currentTimeMillis()}.jpg")
        // The FileProvider authority is the package name plus ".files". If getting the URI or
        // launching the camera throws, the callback is answered with null and a toast is shown.
        try { shotUri = FileProvider.getUriForFile(this, "$packageName.files", shot!!); takePhoto.launch(shotUri!!) }
        catch (_: Exception) { fileCb?.onReceiveValue(null); fileCb = null; toast("לא נמצאה מצלמה") }
    }

    /**
     * Back first walks the WebView's history and only closes the activity when no page is left to
     * go back to.
     */
    private fun goBack() { if (web.canGoBack()) web.goBack() else finish() }
    override fun onResume() { super.onResume(); web.onResume() }
    override fun onPause() { web.onPause(); super.onPause() }
    /**
     * The WebView is detached from its parent before destroy() is called.
     */
    override fun onDestroy() { (web.parent as? ViewGroup)?.removeView(web); web.destroy(); super.onDestroy() }
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    companion object {
        // Builds the launch intent with the extras that open() reads. The date is added only when
        // it is non-null, and the id only when it is positive, matching the checks in open().
        fun open(ctx: Context, page: String, title: String = "", date: String? = null, id: Int = 0) {
            ctx.startActivity(Intent(ctx, WebActivity::class.java)
                .putExtra("page", page).putExtra("title", title)
                .apply { date?.let { putExtra("date", it) }; if (id > 0) putExtra("id", id) })
        }
    }
}
