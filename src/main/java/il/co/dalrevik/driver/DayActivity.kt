/*
 * Lists one day's earnings. The date from the intent goes to load as the earnings_day parameter.
 * The callback then builds a totals card followed by a card of ride rows, and each row opens the
 * ride detail screen with its id.
 */
package il.co.dalrevik.driver

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import org.json.JSONObject

/** פירוט נסיעות של יום, מ-earnings_day. */
class DayActivity : ScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx: Context = this
        titleView.text = "נסיעות היום"
        // A missing date extra is sent as an empty string rather than skipped.
        val date = intent.getStringExtra("date") ?: ""
        load("earnings_day", JSONObject().put("date", date)) { d ->
            titleView.text = d.optString("title")
            // getJSONObject and getJSONArray throw when the key is missing, unlike the opt calls
            // that fill the rows.
            val t = d.getJSONObject("total")
            content.addView(Ui.card(ctx).apply {
                addView(Ui.row(ctx, "💰 רווח נטו", Ui.money(t.optDouble("net")), true))
                addView(Ui.row(ctx, "🚖 נסיעות", "${t.optInt("rides")}"))
                addView(Ui.row(ctx, "מונה / מחיר", Ui.money(t.optDouble("fare"))))
                // optDouble gives NaN for a missing key, and NaN > 0 is false, so the commission
                // row appears only for a positive value.
                if (t.optDouble("commission") > 0)
                    addView(Ui.row(ctx, "עמלת GoGo", "−${Ui.money(t.optDouble("commission"))}"))
                addView(Ui.row(ctx, "🎁 טיפים", Ui.money(t.optDouble("tips"))))
                addView(Ui.row(ctx, "⏱ זמן חיבור", t.optString("online")))
                addView(Ui.row(ctx, "🛣️ קילומטרים", "${t.optDouble("km")}"))
            })

            val rides = d.getJSONArray("rides")
            if (rides.length() == 0) {
                content.addView(Ui.text(ctx, "אין נסיעות ביום הזה", 15f, color = R.color.gogo_muted, gravity = Gravity.CENTER))
                // This leaves only the callback, so the totals card stays above the empty-day
                // message.
                return@load
            }
            val card = Ui.card(ctx, pad = 4)
            for (i in 0 until rides.length()) {
                val r = rides.getJSONObject(i)
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    val p = Ui.dp(ctx, 12); setPadding(p, p, p, p)
                    isClickable = true
                    setOnClickListener { startActivity(Intent(ctx, RideDetailActivity::class.java)
                        .putExtra("id", r.optInt("id"))) }
                }
                row.addView(Ui.text(ctx, r.optString("time"), 15f, bold = true).apply {
                    layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, 52), WRAP_CONTENT) })
                row.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    // Zero width with weight 1 lets this column take all the space left after the
                    // 52dp time column, which pushes the amount and arrow to the edge.
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                    // The arrow and destination are added only when a destination is present, for
                    // example "A ← B" versus just "A".
                    addView(Ui.text(ctx, r.optString("from") + if (r.optString("to").isNotBlank()) " ← ${r.optString("to")}" else "", 14.5f, bold = true).apply { maxLines = 2 })
                    val tip = if (r.optDouble("tip") > 0) " · 🎁 ${Ui.money(r.optDouble("tip"))}" else ""
                    addView(Ui.text(ctx, "${r.optString("kind_label")} · ${r.optString("pay_label")}$tip", 12.5f, color = R.color.gogo_muted))
                })
                row.addView(Ui.text(ctx, Ui.money(r.optDouble("net")), 16f, bold = true))
                row.addView(Ui.text(ctx, "  ‹", 18f, color = R.color.gogo_off))
                card.addView(row)
                // Dividers go only between rows, so three rides get two dividers.
                if (i < rides.length() - 1) card.addView(Ui.divider(ctx))
            }
            content.addView(card)
        }
    }
}
