/*
 * Builds a driver performance screen from the JSON object handed to the load callback. It adds
 * cards to content in a fixed order: priority ring, acceptance, daily and weekly counts, the
 * priority rules, and an optional change log. All views are created in code through the Ui
 * helpers, and the activity declares no fields of its own. Scalar fields are read with opt* and
 * fall back to 0 or an empty string. The week, today, rules and log entries are read with get*,
 * which throws a JSONException when the key is absent.
 */
package il.co.dalrevik.driver

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat

/** Driver performance & priority screen. */
class PerformanceActivity : ScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titleView.text = "📊 ביצועים וקדימות"
        // The whole layout is built inside this callback, so nothing below is added until it runs
        // with j. The title is set before load is called.
        load("performance") { j ->
            val prio = j.optInt("priority")

            // ── Big priority ring ─────────────────────────────────────────
            val ringCard = Ui.card(this)
            ringCard.gravity = Gravity.CENTER_HORIZONTAL
            val ringWrap = FrameLayout(this)
            // progress drawable drawn over a background ring
            val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                isIndeterminate = false
                max = 100
                // ProgressBar clamps progress to 0..max, so a priority of 120 fills the ring while
                // the centre number still shows 120.
                progress = prio
                progressDrawable = ContextCompat.getDrawable(this@PerformanceActivity, R.drawable.ring_big_fg)
                background = ContextCompat.getDrawable(this@PerformanceActivity, R.drawable.ring_big_bg)
            }
            val size = Ui.dp(this, 170)
            // The bar and the label stack share the same square size inside the FrameLayout, so
            // the number and its caption sit centred over the ring.
            ringWrap.addView(bar, FrameLayout.LayoutParams(size, size))
            // centre number / label
            val center = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(Ui.text(this@PerformanceActivity, "$prio", 44f, bold = true, gravity = Gravity.CENTER))
                addView(Ui.text(this@PerformanceActivity, "מתוך 100", 13f,
                    color = R.color.gogo_muted, gravity = Gravity.CENTER))
            }
            ringWrap.addView(center, FrameLayout.LayoutParams(size, size))
            ringCard.addView(ringWrap, LinearLayout.LayoutParams(size, size).apply { gravity = Gravity.CENTER_HORIZONTAL })

            ringCard.addView(Ui.text(this, "⭐ קדימות · ${j.optString("level")}", 19f,
                bold = true, gravity = Gravity.CENTER).apply { setPadding(0, Ui.dp(this@PerformanceActivity, 8), 0, 0) })
            ringCard.addView(Ui.text(this, j.optString("level_note"), 14f,
                color = R.color.gogo_muted, gravity = Gravity.CENTER))

            // A missing restricted_min reads as 0, so the pause pill appears only for a positive
            // count of minutes.
            val restrictedMin = j.optInt("restricted_min")
            if (restrictedMin > 0)
                ringCard.addView(Ui.pill(this,
                    "⏸ הפסקה – עוד $restrictedMin דק'",
                    Color.parseColor("#FBE3E3"), Color.parseColor("#9B2222")).apply {
                    gravity = Gravity.CENTER
                })
            ringCard.addView(Ui.text(this,
                "קדימות גבוהה = נסיעות מגיעות אליך ראשון, גם אם נהג אחר קצת יותר קרוב",
                13f, color = R.color.gogo_muted, gravity = Gravity.CENTER).apply {
                setPadding(0, Ui.dp(this@PerformanceActivity, 8), 0, 0) })
            content.addView(ringCard)

            // ── Acceptance ────────────────────────────────────────────────
            val acc = when {
                // isNull is true both for a missing key and for an explicit JSON null. The -1 then
                // marks no data, shown as a dash in the muted colour.
                j.isNull("acceptance") -> -1
                else -> j.optInt("acceptance")
            }
            // week feeds both the acceptance card and the numbers card. If it is missing,
            // getJSONObject throws and the rest of the callback is skipped.
            val week = j.getJSONObject("week")
            val accCard = Ui.card(this)
            accCard.addView(Ui.row(this, "✅ אחוז היענות (7 ימים)",
                if (acc < 0) "—" else "$acc%", bold = true,
                color = when { acc >= 80 -> R.color.gogo_green
                                    acc >= 50 -> R.color.gogo_orange
                                    acc >= 0  -> R.color.gogo_red
                                    else      -> R.color.gogo_muted }))
            val aBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                // The -1 sentinel is lifted to 0, so the bar shows empty when there is no
                // acceptance data.
                max = 100; progress = acc.coerceAtLeast(0)
                progressTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(this@PerformanceActivity, R.color.gogo_yellow_dark))
            }
            // The bar spans the card width.
            accCard.addView(aBar, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 10)))
            accCard.addView(Ui.text(this,
                "קיבלת ${week.optInt("accepted")} מתוך ${week.optInt("offers")} הצעות · " +
                "דילגת ${week.optInt("skipped")} · לא ענית ${week.optInt("timeouts")}",
                13f, color = R.color.gogo_muted).apply { setPadding(0, Ui.dp(this@PerformanceActivity, 6), 0, 0) })
            content.addView(accCard)

            // ── Today / week numbers ──────────────────────────────────────
            val today = j.getJSONObject("today")
            val numCard = Ui.card(this)
            numCard.addView(Ui.row(this, "🎁 דילוגים חינם שנשארו היום",
                "${j.optInt("free_skips_left")} / ${j.optInt("free_skips_day")}"))
            numCard.addView(Ui.row(this, "🚖 נסיעות היום / השבוע",
                "${today.optInt("rides")} / ${week.optInt("rides")}"))
            numCard.addView(Ui.row(this, "⏱ זמן חיבור היום", j.optString("online_today")))
            numCard.addView(Ui.row(this, "⏱ זמן חיבור השבוע", j.optString("online_week")))
            numCard.addView(Ui.row(this, "❌ ביטולים שלך השבוע", "${week.optInt("cancels")}"))
            content.addView(numCard)

            // ── How it works ──────────────────────────────────────────────
            val howCard = Ui.card(this)
            howCard.addView(Ui.text(this, "איך הקדימות זזה", 16f, bold = true))
            val rules = j.getJSONArray("rules")
            for (i in 0 until rules.length()) {
                // Each rule is itself a JSON array: index 0 is the sign label shown in the pill,
                // and index 1 is the explanation text.
                val r = rules.getJSONArray(i)
                val sign = r.optString(0)
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, Ui.dp(this@PerformanceActivity, 6), 0, 0)
                }
                row.addView(Ui.pill(this, sign, when {
                    sign.startsWith("+") -> Color.parseColor("#D9F2E2")
                    // This branch matches the Unicode minus sign, the same character the change
                    // log prints for negative deltas. A sign starting with any other character
                    // gets the third background.
                    sign.startsWith("−") -> Color.parseColor("#FBE3E3")
                    else -> Color.parseColor("#F1F1EE") }))
                row.addView(Ui.text(this, "  " + r.optString(1), 14f).apply {
                    // Zero width with weight 1 makes the text take the row width left after the
                    // pill, so long explanations wrap beside it.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
                howCard.addView(row)
            }
            content.addView(howCard)

            // ── Change log ────────────────────────────────────────────────
            val log = j.getJSONArray("log")
            // An empty log adds no card at all, so the heading never appears without entries.
            if (log.length() > 0) {
                val logCard = Ui.card(this)
                logCard.addView(Ui.text(this, "שינויים אחרונים", 16f, bold = true))
                for (i in 0 until log.length()) {
                    val e = log.getJSONObject(i)
                    val d = e.optInt("delta")
                    val deltaTxt = when {
                        // Negative deltas are printed as the Unicode minus plus the absolute
                        // value, so d = -3 gives "−3". Zero prints a bare "0".
                        d > 0 -> "+$d"; d < 0 -> "−${-d}"; else -> "0" }
                    // The value pairs the delta with the resulting priority, e.g. "+5  →  72". Its
                    // colour follows the sign of the delta.
                    logCard.addView(Ui.row(this,
                        "${e.optString("when")} · ${e.optString("reason")}",
                        "$deltaTxt  →  ${e.optInt("after")}",
                        color = when { d > 0 -> R.color.gogo_green
                                            d < 0 -> R.color.gogo_red
                                            else  -> R.color.gogo_muted }))
                }
                content.addView(logCard)
            }
        }
    }
}
