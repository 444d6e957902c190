/*
 * Shows the driver's weekly earnings and lets the driver move between weeks. show() sends an
 * "earnings_week" request through load and passes the reply to render(), which builds three parts:
 * a week navigation row, a card with the week's totals, and a list of days. The only state kept
 * between requests is date. The prev and next buttons set date and call show() again, so each week
 * change is a new request. Tapping a past day or today opens DayActivity for that day.
 */
package il.co.dalrevik.driver

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject

/** פורטל הרווחים השבועי של הנהג, עם ניווט בין שבועות ופירוט לפי ימים. */
class EarningsActivity : ScreenActivity() {
    /**
     * The week selected through navigation. It stays null until a prev or next button is tapped,
     * so the first request sends an empty body.
     */
    private var date: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titleView.text = "💰 פורטל נהג"
        show()
    }

    private fun show() {
        // The "date" key is added only when date is non-null.
        val body = JSONObject().apply { date?.let { put("date", it) } }
        load("earnings_week", body) { render(it) }
    }

    private fun render(j: JSONObject) {
        // "total" and "days" are read with get…, which throws JSONException if the key is missing.
        // Every other field uses opt… and falls back to defaults.
        val t = j.getJSONObject("total")
        val ctx: Context = this

        // שורת ניווט שבועות (קודם · כותרת · הבא)
        val nav = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val prev = j.optString("prev")
        // A JSON null comes back from optString as the text "null". Because of this, both that
        // text and an empty or missing value mean there is no next week.
        val next = j.optString("next", "")
        nav.addView(Ui.text(ctx, "‹ שבוע קודם", 15f, true, gravity = Gravity.CENTER).apply {
            setBackgroundResource(R.drawable.bg_btn_light); setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 10))
            setOnClickListener { date = prev; show() }
        })
        nav.addView(Ui.text(ctx, j.optString("title"), 16f, true, gravity = Gravity.CENTER).apply {
            // Zero width with weight 1 lets the title fill all space between the two buttons.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        // With no next week, the label is drawn in gogo_off and no click listener is attached, so
        // the button stays inert.
        nav.addView(Ui.text(ctx, "שבוע הבא ›", 15f, true, if (next.isEmpty() || next == "null") R.color.gogo_off else R.color.gogo_ink, Gravity.CENTER).apply {
            setBackgroundResource(R.drawable.bg_btn_light); setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 10))
            if (next.isNotEmpty() && next != "null") setOnClickListener { date = next; show() }
        })
        content.addView(nav, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = Ui.dp(ctx, 12)
        })

        // סה"כ שבועי
        val hero = Ui.card(ctx).apply { setBackgroundResource(R.drawable.bg_go_on) }
        hero.addView(Ui.text(ctx, "הרווח שלך השבוע", 14f, color = R.color.gogo_ink, gravity = Gravity.CENTER))
        hero.addView(Ui.text(ctx, Ui.money(t.optDouble("net")), 34f, true, gravity = Gravity.CENTER))
        hero.addView(Ui.text(ctx, "🚖 ${t.optInt("rides")} נסיעות · 🎁 טיפים ${Ui.money(t.optDouble("tips"))} · ⏱ ${t.optString("online")}", 14f, gravity = Gravity.CENTER))
        content.addView(hero)

        // ימים — לחיצה פותחת את פירוט היום
        val card = Ui.card(ctx, 6)
        val days = j.getJSONArray("days")
        for (i in 0 until days.length()) {
            val d = days.getJSONObject(i)
            // Future days are shown but muted. They get a grey label, no rides line, an empty
            // amount, no chevron and no click handler.
            val future = d.optBoolean("future")
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12))
                if (d.optBoolean("today")) setBackgroundColor(Color.parseColor("#FFF7D6"))
                if (!future) {
                    isClickable = true
                    // The date extra is the day's own "date" field, not the week's date.
                    setOnClickListener { startActivity(Intent(this@EarningsActivity, DayActivity::class.java).putExtra("date", d.optString("date"))) }
                }
            }
            val info = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
            info.addView(Ui.text(ctx, d.optString("label") + (if (d.optBoolean("today")) "  · היום" else ""), 16f, true,
                if (future) R.color.gogo_off else R.color.gogo_ink))
            if (!future) info.addView(Ui.text(ctx, "${d.optInt("rides")} נסיעות · ⏱ ${d.optString("online")}", 13f, color = R.color.gogo_muted))
            row.addView(info)
            row.addView(Ui.text(ctx, if (future) "" else Ui.money(d.optDouble("net")), 17f, true))
            if (!future) row.addView(Ui.text(ctx, "  ‹", 18f, color = R.color.gogo_off))
            card.addView(row)
            // Dividers go only between rows, so seven days produce six dividers.
            if (i < days.length() - 1) card.addView(Ui.divider(ctx))
        }
        content.addView(card)

        content.addView(Ui.text(ctx, "הסכומים אחרי עמלה וכולל טיפים. לחיצה על יום → כל הנסיעות שלו.", 12.5f, color = R.color.gogo_muted, gravity = Gravity.CENTER))
    }
}
