/*
 * Draws a face guide over a camera or preview area. onDraw builds one path from the full view
 * rectangle plus an oval, and fills it with a translucent black. It then strokes the oval with a
 * dashed yellow line whose width and dash lengths are scaled from dp by screen density.
 */
package il.co.dalrevik.driver

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * מסגרת אליפסה לסלפי-אימות: מחוץ לאליפסה המסך מעומעם,
 * ומסביבה קו מקווקו צהוב #FFC400.
 */
class FaceFrame @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private val dim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(160, 0, 0, 0) }
    private val dash = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#FFC400")
        strokeWidth = 3.5f * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        pathEffect = DashPathEffect(floatArrayOf(13f * resources.displayMetrics.density,
            9f * resources.displayMetrics.density), 0f)
    }
    /**
     * path and oval are reused and reset on every draw instead of being allocated inside onDraw.
     */
    private val path = Path()
    private val oval = RectF()

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // The radius is capped by both width and height. On 1080×1920: min(388.8, 480) = 388.8, ry
        // = 505.44, cy = 844.8, so the oval spans y 339.36 to 1350.24.
        val rx = kotlin.math.min(w * 0.36f, h * 0.25f)
        val ry = rx * 1.3f
        val cx = w / 2f; val cy = h * 0.44f
        oval.set(cx - rx, cy - ry, cx + rx, cy + ry)
        path.reset()
        // Under EVEN_ODD, the area inside both the rectangle and the oval is left unfilled, so
        // only the area outside the oval is dimmed.
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, w, h, Path.Direction.CW)
        path.addOval(oval, Path.Direction.CW)
        c.drawPath(path, dim)
        c.drawOval(oval, dash)
    }
}
