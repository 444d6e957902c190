/*
 * Builds the driver's colour guide, which explains what each of the five ride-offer colours means,
 * and shows it as a dialog with a "close" button. The five colour constants feed both the shared
 * card helpers (frame, tag) and the legend built by rows. The dialog code in show stacks a yellow
 * header, that legend, a hint line and the close button inside one scrollable rounded panel.
 * maybeShowFirst and markSeen share one private preferences flag, so the guide opens by itself
 * only until that flag is set.
 */
package il.co.dalrevik.driver

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * המדריך הוויזואלי לנהג — שפת הצבעים של הנסיעות (ורוד/כחול/ירוק-ים/אדום/צהוב).
 * מוצג כדיאלוג עם כפתור "סגור".
 */
object ColorGuide {

    // צבעי השפה.
    const val MINE = "#E6337A"   // ורוד
    const val NEAR = "#2563EB"   // כחול
    const val LATER = "#0F9D8A"  // ירוק-ים
    const val HURRY = "#E5484D"  // אדום
    const val GO = "#FFC400"     // צהוב
    const val HOLD_MS = 650L      // משך הלחיצה הארוכה (מ"ש)

    // השניות האחרונות שבהן ההצעה מאדימה.
    const val HURRY_SEC = 7.0
    /**
     * Interpolating HURRY_SEC directly would print "7.0". This string puts the bare number into
     * the red row's title instead.
     */
    private val HURRY_SEC_TXT = "7"

    /**
     * KEY_SEEN lives in the PREF preferences file. Both markSeen and maybeShowFirst write true to
     * it, and once it is true maybeShowFirst returns without showing anything.
     */
    private const val KEY_SEEN = "color_guide_seen_v2"
    private const val PREF = "gogo_ui"

    /**
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse, so every hex
     * passed to this object's helpers must be a valid colour string.
     */
    fun c(hex: String): Int = Color.parseColor(hex)

    // מסגרת כרטיס — פס עליון בצבע השפה ומתחתיו גוף לבן עם קו מתאר.
    // bandDp ו-radiusDp ב-dp.
    fun frame(ctx: Context, hex: String, bandDp: Int = 7, radiusDp: Int = 22): LayerDrawable {
        val r = Ui.dp(ctx, radiusDp).toFloat()
        val band = GradientDrawable().apply {
            setColor(c(hex)); cornerRadius = r
        }
        val body = GradientDrawable().apply {
            setColor(Color.WHITE); cornerRadius = r
            setStroke(Ui.dp(ctx, 1), Color.parseColor("#E6E6E2"))
        }
        // The band is drawn first and the white body is painted over it. Only the part of the band
        // left uncovered by the body's inset stays visible.
        val ld = LayerDrawable(arrayOf<Drawable>(band, body))
        // The body is pushed down by bandDp, so with the default of 7 a 7dp coloured strip shows
        // above it. Both layers share radius r, so their rounded corners line up.
        ld.setLayerInset(1, 0, Ui.dp(ctx, bandDp), 0, 0)
        return ld
    }

    // תגית — TextView מודגש בצבע השפה.
    fun tag(ctx: Context, s: String, hex: String): TextView = TextView(ctx).apply {
        this.text = s; textSize = 13.5f
        setTextColor(c(hex)); typeface = Typeface.DEFAULT_BOLD
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
    }

    // מקרא — עמודת שורות: עיגול-אייקון + כותרת + הסבר, עם קו מפריד בין השורות.
    // pad הוא הריפוד הצדדי בפיקסלים.
    fun rows(a: Context, pad: Int = 0): LinearLayout = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, Ui.dp(a, 6), pad, Ui.dp(a, 6))
        fun row(hex: String, emoji: String, title: String, body: String) {
            val row = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
                setPadding(0, Ui.dp(a, 14), 0, Ui.dp(a, 14))
            }
            val ring = TextView(a).apply {
                text = emoji; textSize = 20f; gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // The fill uses the row colour at alpha 40 of 255, about 16% opacity, under a
                    // solid 3dp ring. For MINE the fill is argb(40, 230, 51, 122).
                    setColor(Color.argb(40, Color.red(c(hex)), Color.green(c(hex)), Color.blue(c(hex))))
                    setStroke(Ui.dp(a, 3), c(hex))
                }
                layoutParams = LinearLayout.LayoutParams(Ui.dp(a, 46), Ui.dp(a, 46)).apply {
                    marginEnd = Ui.dp(a, 14)
                }
            }
            row.addView(ring)
            val col = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                // A width of 0 with weight 1 makes the text column take all the width left after
                // the 46dp ring and its 14dp end margin.
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            }
            col.addView(TextView(a).apply {
                text = title; textSize = 16.5f; setTextColor(c(hex))
                typeface = Typeface.DEFAULT_BOLD
            })
            col.addView(Ui.text(a, body, 14f).apply {
                setPadding(0, Ui.dp(a, 3), 0, 0)
                setLineSpacing(0f, 1.15f)
            })
            row.addView(col)
            // childCount belongs to the outer vertical layout, which is the apply receiver. A
            // divider is therefore added only before the second and later rows, so five rows get
            // four dividers.
            if (childCount > 0) addView(Ui.divider(a))
            addView(row)
        }
        // The order of these calls is the order the rows appear in the legend.
        row(MINE, "💗", "ורוד · הלקוח שלך",
            "לקוח ששמר אותך כנהג מועדף או סרק את ה-QR שלך. ההזמנה מגיעה אליך לפני כולם, עם 10 שניות נוספות. מוותר? אין הורדת קדימות.")
        row(NEAR, "📍", "כחול · נסיעה בסביבה",
            "אתה הנהג הכי קרוב, אז ההצעה אצלך. לא ענית בזמן – היא עוברת לנהג הבא.")
        row(LATER, "📅", "ירוק-ים · מוזמנת מראש",
            "נסיעה לשעה מאוחרת יותר (בתפריט: עתידיות). משריינים עכשיו, מגיעים בזמן.")
        row(HURRY, "⏳", "אדום · נשארו $HURRY_SEC_TXT שניות",
            "בשניות האחרונות השעון והפס העליון מאדימים והמספר פועם. זה הזמן להחליט.")
        row(GO, "✋", "צהוב · לחיצה ארוכה לקבלה",
            "לוחצים על \"קבלת הנסיעה\" ומחזיקים עד שהפס מתמלא (פחות משנייה). עזבת באמצע – לא קרה כלום.")
    }

    fun markSeen(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_SEEN, true).apply()
    }

    // מציג את המדריך רק בפעם הראשונה.
    fun maybeShowFirst(a: Activity) {
        val prefs = a.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_SEEN, false)) return
        // The flag is saved before the dialog opens, so the guide is not shown automatically again
        // even if it is closed right away. apply() writes the value to disk asynchronously.
        prefs.edit().putBoolean(KEY_SEEN, true).apply()
        show(a)
    }

    fun show(a: Activity) {
        val dlg = Dialog(a)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val pad = Ui.dp(a, 18)
        val panel = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.WHITE); cornerRadius = Ui.dp(a, 26).toFloat()
            }
            // This clips the header's square yellow background to the panel's 26dp rounded
            // corners.
            clipToOutline = true
        }
        panel.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(c(GO))
            setPadding(pad, Ui.dp(a, 20), pad, Ui.dp(a, 16))
            addView(Ui.text(a, "🚦 מה אומרים הצבעים", 21f, true))
            addView(Ui.text(a, "מבט אחד על ההצעה – ואתה יודע במה מדובר", 14f).apply {
                setPadding(0, Ui.dp(a, 3), 0, 0)
            })
        })
        panel.addView(rows(a, pad))
        panel.addView(Ui.text(a, "💡 המדריך תמיד זמין בתפריט ☰", 13f, false,
            R.color.gogo_muted, Gravity.CENTER).apply { setPadding(pad, 0, pad, Ui.dp(a, 8)) })
        panel.addView(Ui.text(a, "סגור", 18f, true, gravity = Gravity.CENTER).apply {
            setBackgroundResource(R.drawable.bg_btn_yellow)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(a, 54)).apply {
                setMargins(pad, 0, pad, pad)
            }
            setOnClickListener { dlg.dismiss() }
        })
        // Wrapping the panel in a ScrollView keeps the close button reachable when the legend is
        // taller than the screen.
        dlg.setContentView(ScrollView(a).apply {
            isVerticalScrollBarEnabled = false
            addView(panel)
        })
        dlg.window?.run {
            // A transparent window background leaves only the rounded white panel visible.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The dialog is 92% of the screen width, so a 1080px-wide display gives 993px (993.6
            // truncated), and its height wraps the content.
            setLayout((a.resources.displayMetrics.widthPixels * 0.92).toInt(), WRAP_CONTENT)
        }
        dlg.show()
    }
}
