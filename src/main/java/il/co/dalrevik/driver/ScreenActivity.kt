package il.co.dalrevik.driver

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

// SKELETON: replaced by the real class (issue 5)
open class ScreenActivity : AppCompatActivity() {
    lateinit var titleView: TextView
    lateinit var content: LinearLayout
    fun load(action: String, body: JSONObject = JSONObject(), render: (JSONObject) -> Unit) { TODO() }
}
