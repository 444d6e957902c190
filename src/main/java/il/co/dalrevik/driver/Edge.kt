/*
 * Sets up edge-to-edge drawing under the system bars and keeps content clear of them. setup()
 * makes both bars transparent with light styling. pad() and marginBottom() attach inset listeners
 * that add the system-bar and cutout insets to a view's padding or bottom margin. Both capture the
 * view's original values once, so repeated inset dispatches replace the extra space instead of
 * stacking it.
 */
package il.co.dalrevik.driver

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** ציור מקצה לקצה מתחת לשורות המערכת, והתאמת ריווח ל-insets. */
object Edge {
    /** שורת המצב ושורת הניווט שקופות, בסגנון בהיר. */
    fun setup(a: ComponentActivity) {
        a.enableEdgeToEdge(
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
    }

    /** insets של שורות המערכת וחריץ המסך. */
    private fun bars(i: WindowInsetsCompat): Insets =
        i.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())

    /** ה-padding המקורי נשמר, ומתווסף אליו ה-inset. */
    fun pad(v: View, top: Boolean = true, bottom: Boolean = true) {
        // The original padding is read before the listener is set. Each dispatch then computes
        // from these fixed values; using the current padding would add the inset again on every
        // pass.
        val l = v.paddingLeft; val t = v.paddingTop; val r = v.paddingRight; val b = v.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(v) { view, ins ->
            val s = bars(ins)
            view.setPadding(l + s.left, t + (if (top) s.top else 0), r + s.right,
                b + (if (bottom) s.bottom else 0))
            // The insets are returned unconsumed, so child views still receive them.
            ins
        }.also { ViewCompat.requestApplyInsets(v) }
    }

    /** מוסיף את ה-inset התחתון לשוליים התחתונים המקוריים של ה-View. */
    fun marginBottom(v: View) {
        // Views whose layout params carry no margins are left untouched, and no listener is set.
        val p = v.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val base = p.bottomMargin
        ViewCompat.setOnApplyWindowInsetsListener(v) { view, ins ->
            (view.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = base + bars(ins).bottom
            view.requestLayout()
            ins
        }.also { ViewCompat.requestApplyInsets(v) }
    }
}
