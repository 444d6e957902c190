/*
 * Hosts the rides web page from the ridesUrl of the stored remote config in an in-app WebView with
 * JavaScript and DOM storage enabled. Links that are not http(s) go to other apps. File inputs on
 * the page are served by the system content picker through the pending fileCb. A geolocation
 * request is granted only when DeviceInfo.location is true and the requesting origin's host
 * matches the host of ridesUrl. Back moves through web history before closing the screen, and the
 * WebView state is saved and restored when the activity is recreated.
 */
package il.co.dalrevik.driver

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the rides page (`ridesUrl` from the remote config) inside an
 * in-app WebView.
 */
class RidesActivity : AppCompatActivity() {
    private lateinit var web: WebView
    /**
     * Holds the page's pending file-chooser callback, which is answered once and then cleared.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null

    // File inputs on the page open the system content picker.
    private val pickFile = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        fileCb?.onReceiveValue(uris.toTypedArray())
        // Clearing the callback stops a later result from answering the same callback a second
        // time.
        fileCb = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Edge.setup(this)
        setContentView(R.layout.activity_rides)
        // Padding goes on the layout root, which is the first child of the content view.
        Edge.pad(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

        val bar = findViewById<ProgressBar>(R.id.bar)
        web = findViewById(R.id.web)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = false
            // Appends an app tag and the version name to the WebView's default user agent.
            userAgentString += " GoGoDriver/${BuildConfig.VERSION_NAME}"
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val u = r.url
                // Only http and https stay in the WebView; e.g. a tel: link goes to an ACTION_VIEW
                // intent and returns true, so the WebView does not try to load it.
                if (u.scheme != "http" && u.scheme != "https") {
                    // non-web links open in their own app
                    try {
                        // If no app can handle the link, the exception is swallowed and the tap
                        // has no effect.
                        startActivity(Intent(Intent.ACTION_VIEW, u))
                    } catch (e: Exception) {
                    }
                    return true
                }
                return false
            }
            override fun onPageFinished(v: WebView, url: String) {
                // The bar is hidden when a page finishes, and the reload button shows it again.
                bar.visibility = View.GONE
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // The last argument false means the grant is not retained, so the check runs on every
            // prompt; e.g. an origin on another host is denied even when location is on.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String, cb: GeolocationPermissions.Callback
            ) = cb.invoke(origin, DeviceInfo.location(this@RidesActivity) && Uri.parse(origin).host ==
                Uri.parse(RemoteConfig.parse(Prefs(this@RidesActivity).configJson).ridesUrl).host, false)

            override fun onShowFileChooser(
                v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams
            ): Boolean {
                // A chooser that is still open gets an empty array first, so the page is not left
                // waiting for it.
                fileCb?.onReceiveValue(emptyArray())
                fileCb = cb
                val type = p.acceptTypes.firstOrNull { !it.isBlank() } ?: "*/*"
                return try {
                    pickFile.launch(type)
                    true
                } catch (e: Exception) {
                    // Returning false after clearing the callback tells the WebView that no
                    // chooser was shown.
                    fileCb = null
                    false
                }
            }
        }

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.reload).setOnClickListener {
            bar.visibility = View.VISIBLE
            web.reload()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // A fresh start loads ridesUrl, while a recreated activity restores the saved history
        // instead.
        if (savedInstanceState == null) {
            web.loadUrl(RemoteConfig.parse(Prefs(this).configJson).ridesUrl)
        } else {
            web.restoreState(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        web.saveState(out)
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity runs its own teardown.
        web.destroy()
        super.onDestroy()
    }
}
