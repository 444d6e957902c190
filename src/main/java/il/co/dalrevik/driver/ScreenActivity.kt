package il.co.dalrevik.driver

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * מסך פשוט: שורת כותרת עם חץ חזרה, ומתחתיה עמודה נגללת (content) שהמסך היורש ממלא מתשובת השרת.
 */
open class ScreenActivity : AppCompatActivity() {
    lateinit var titleView: TextView
    lateinit var content: LinearLayout
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Edge.setup(this)
        val (root, _, title) = Ui.screen(this, "") { finish() }
        titleView = title
        // גוף: עמודה נגללת + ספינר
        val frame = FrameLayout(this)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val p = Ui.dp(this@ScreenActivity, 14); setPadding(p, p, p, p)
        }
        frame.addView(ScrollView(this).apply { addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        progress = ProgressBar(this).apply { visibility = View.GONE }
        frame.addView(progress, FrameLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44), Gravity.CENTER))
        root.addView(frame, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)
        Edge.pad(content, top = false, bottom = true)
    }

    /**
     * Sends [action] and, on an ok reply, clears content and hands the reply to [render]. A refused or
     * failed call replaces content with the reply's message and a retry that sends the same request.
     */
    fun load(action: String, body: JSONObject = JSONObject(), render: (JSONObject) -> Unit) {
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val r = Rides.call(applicationContext, action, body)
            progress.visibility = View.GONE
            content.removeAllViews()
            if (r.ok) { render(r.json); return@launch }
            content.addView(Ui.text(this@ScreenActivity, "⚠️ " + r.msg(), 16f, color = R.color.gogo_muted, gravity = Gravity.CENTER).apply {
                setPadding(0, Ui.dp(this@ScreenActivity, 24), 0, Ui.dp(this@ScreenActivity, 16))
            })
            content.addView(Ui.text(this@ScreenActivity, "נסו שוב", 17f, true, gravity = Gravity.CENTER).apply {
                setBackgroundResource(R.drawable.bg_btn_yellow)
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this@ScreenActivity, 52))
                setOnClickListener { load(action, body, render) }
            })
        }
    }
}
