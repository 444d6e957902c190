/*
 * Configures osmdroid for the process, styles each MapView and draws the marker bitmaps shown on
 * it. init writes to the shared osmdroid Configuration, so it has to run before maps load tiles;
 * style then sets the tile source, zoom range and attribution on one view. pin scales a logo
 * drawable to a fixed dp size. arrow paints a labelled car rotated to a heading and keeps the
 * results in a process-wide cache keyed by on/off state and heading rounded to 3°.
 */
package il.co.dalrevik.driver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import java.io.File

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay

/** osmdroid setup, tile styling and the drawn map markers. */
object MapSetup {
    /**
     * Icon width in dp; the height is the literal 63 dp used in arrow().
     */
    private const val W_DP = 54f          // icon width
    private const val CAR_AREA_DP = 46f
    private const val LABEL_DP = 15f
    // Anchor (fraction of icon height) at the car centre.
    const val CAR_ANCHOR_Y = 0.63492066f
    /**
     * Keys look like "true:90". The 3° rounding gives at most 2 × 120 keys.
     */
    private val arrowCache = HashMap<String, BitmapDrawable>()

    fun init(ctx: Context) {
        val c = Configuration.getInstance()
        // Identifies the app to the tile server by package id and version, which OpenStreetMap
        // tile servers expect.
        c.userAgentValue = "${BuildConfig.APPLICATION_ID}/${BuildConfig.VERSION_NAME}"
        c.osmdroidBasePath = File(ctx.filesDir, "osmdroid")
        c.osmdroidTileCache = File(ctx.cacheDir, "osmdroid-tiles")
        // 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, so cached tiles count as fresh for 7 days
        // whatever expiry the server sends.
        c.expirationOverrideDuration = 1000L * 60 * 60 * 24 * 7
    }

    fun style(map: MapView) {
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        // Zoom buttons are hidden, so zooming works only through the multi-touch gestures enabled
        // above.
        map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        map.isTilesScaledToDpi = true
        map.setMinZoomLevel(7.0)
        map.setMaxZoomLevel(19.0)
        // Shown behind tiles that have not loaded yet.
        map.setBackgroundColor(Color.parseColor("#F2EFE9"))
        // Map attribution in a corner.
        val credit = CopyrightOverlay(map.context)
        credit.setTextSize(9)
        map.overlays.add(credit)
    }

    /** Logo pin drawable, scaled to 40×50 dp. */
    fun pin(ctx: Context, on: Boolean): BitmapDrawable {
        // !! throws if the drawable resolves to null.
        val d = ContextCompat.getDrawable(
            ctx, if (on) R.drawable.logo_pin else R.drawable.logo_pin_off)!!
        val density = ctx.resources.displayMetrics.density
        // At density 2.0 this gives an 80×100 px bitmap. A new bitmap is made on each call; unlike
        // arrow(), nothing is cached.
        val bmp = d.toBitmap((40 * density).toInt(), (50 * density).toInt())
        return BitmapDrawable(ctx.resources, bmp)
    }

    /** Top-down car rotated to the heading, with a "GoGo" label above it. */
    fun arrow(ctx: Context, on: Boolean, angle: Float): BitmapDrawable {
        // Folds any angle, negative or over 360, into [0, 360): -90 → -90 + 360 = 270 → 270.
        val hdg = (((angle % 360) + 360) % 360)
        // Quantize to multiples of 3° so cache is bounded (~120 bmaps/color)
        val q = (Math.round(hdg / 3f) * 3) % 360
        val key = "$on:$q"
        val cached = arrowCache[key]
        // A hit hands every caller the same BitmapDrawable instance.
        if (cached != null) return cached

        val density = ctx.resources.displayMetrics.density
        val w = (W_DP * density).toInt()
        // Bitmap is 54×63 dp, e.g. 108×126 px at density 2.0.
        val h = (63f * density).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = w / 2f

        // Colors
        val yellow = Color.parseColor(if (on) "#FFC400" else "#A7ACB2")
        // The off state swaps each accent colour for a grey; dark stays the same.
        val yellowEdge = Color.parseColor(if (on) "#D9A200" else "#80858C")
        val glass = Color.parseColor(if (on) "#FFD84D" else "#BDC1C6")
        val dark = Color.parseColor("#2A3038")

        // 1) GoGo label pill
        p.textSize = 10f * density
        p.typeface = Typeface.DEFAULT_BOLD
        p.textAlign = Paint.Align.CENTER
        val tw = p.measureText("GoGo")
        // Pill width is the text width plus 6 dp padding on each side; it is 14 dp tall and starts
        // 1 dp from the top.
        val labW = tw + 12 * density
        val labH = 14f * density
        val labLeft = cx - labW / 2f
        val labTop = 1f * density
        val label = RectF(labLeft, labTop, labLeft + labW, labTop + labH)
        // Shadow pass: the same pill shifted 1 dp down with a 2 dp blur at alpha 60. The solid
        // pill drawn next covers all of it except the lower edge.
        p.color = Color.argb(60, 0, 0, 0)
        p.maskFilter = BlurMaskFilter(2f * density, BlurMaskFilter.Blur.NORMAL)
        c.drawRoundRect(RectF(label.left, label.top + 1f * density, label.right, label.bottom + 1f * density),
            99f * density, 99f * density, p)
        // The blur has to be removed here, or every later shape would be blurred as well.
        p.maskFilter = null
        p.color = Color.parseColor("#111111")
        // A 99 dp radius is more than half the 14 dp height, so both ends become full semicircles.
        c.drawRoundRect(label, 99f * density, 99f * density, p)
        p.color = yellow
        // Ascent is negative, so centerY - (descent + ascent) / 2 moves the baseline down by half
        // the glyph height and centres the text vertically.
        val ty = label.centerY() - (p.descent() + p.ascent()) / 2f
        c.drawText("GoGo", cx, ty, p)

        // 2) Car (top-down, nose up), centred 40 dp down the icon
        val carTop = 23f * density
        // The body is 18×34 dp and starts 23 dp down, so its centre sits at 23 + 17 = 40 dp. 40 /
        // 63 ≈ 0.6349 is CAR_ANCHOR_Y.
        val cw = 18f * density
        val ch = 34f * density
        // save/restore keeps the rotation to the car, so the label drawn earlier stays upright.
        c.save()
        // Positive angles turn clockwise, so 90 points the nose right. The farthest corner is √(9²
        // + 17²) ≈ 19.2 dp from centre, so at any angle the body stays between about 20.8 and 59.2
        // dp, below the label, which ends at 15 dp.
        c.rotate(q.toFloat(), cx, carTop + ch / 2f)
        val body = RectF(cx - cw / 2f, carTop, cx + cw / 2f, carTop + ch)
        // shadow
        p.color = Color.argb(80, 0, 0, 0)
        // Shadow is 1 dp wider on each side and reaches 2.5 dp below the body, with a 3.5 dp blur.
        p.maskFilter = BlurMaskFilter(3.5f * density, BlurMaskFilter.Blur.NORMAL)
        c.drawRoundRect(RectF(body.left - 1f * density, body.top + 1f * density,
            body.right + 1f * density, body.bottom + 2.5f * density), 7f * density, 7f * density, p)
        p.maskFilter = null
        // wheels (darker)
        p.color = yellowEdge
        // Wheels are drawn before the body, which then covers their inner part and leaves 3.2 dp
        // bumps showing.
        c.drawOval(RectF(body.left - 3.2f * density, carTop + 9.5f * density, body.left + 1f * density, carTop + 12.5f * density), p)
        c.drawOval(RectF(body.right - 1f * density, carTop + 9.5f * density, body.right + 3.2f * density, carTop + 12.5f * density), p)
        // body
        p.color = yellowEdge
        // The edge colour fills the whole body. The yellow shape inset by 1 dp leaves a 1 dp
        // outline, and its smaller radius keeps the corners concentric.
        c.drawRoundRect(body, 7f * density, 7f * density, p)
        p.color = yellow
        val inner = RectF(body.left + 1f * density, body.top + 1f * density,
            body.right - 1f * density, body.bottom - 1f * density)
        c.drawRoundRect(inner, 6.2f * density, 6.2f * density, p)
        // windshield (dark trapezoid)
        val wsT = carTop + 11.5f * density
        val wsH = 5f * density
        // Windshield base sits 11.5 dp from the nose; it rises 5 dp toward the nose, narrows from
        // a 2.2 to a 3.6 dp inset, and its curved front edge bulges about 1.5 dp further.
        val ws = Path().apply {
            moveTo(body.left + 2.2f * density, wsT)
            lineTo(body.right - 2.2f * density, wsT)
            lineTo(body.right - 3.6f * density, wsT - wsH)
            quadTo(cx, wsT - wsH - 1.5f * density, body.left + 3.6f * density, wsT - wsH)
            close()
        }
        p.color = dark
        c.drawPath(ws, p)
        // rear window
        val rw = Path().apply {
            // Mirrors the windshield toward the tail: its top edge is at 25 dp and it narrows over
            // 3.5 dp.
            val rT = carTop + 25f * density; val rH = 3.5f * density
            moveTo(body.left + 2.6f * density, rT)
            lineTo(body.right - 2.6f * density, rT)
            lineTo(body.right - 3.8f * density, rT + rH)
            quadTo(cx, rT + rH + 1f * density, body.left + 3.8f * density, rT + rH)
            close()
        }
        c.drawPath(rw, p)
        // roof
        p.color = glass
        // Fills the span between the windshield base (11.5 dp) and the rear window top (25 dp).
        c.drawRoundRect(RectF(body.left + 2.4f * density, wsT,
            body.right - 2.4f * density, carTop + 25f * density), 2.5f * density, 2.5f * density, p)
        // centre marking
        p.color = Color.parseColor("#111111")
        // A dark bar with a thinner yellow stripe inside it, across the middle of the roof.
        c.drawRoundRect(RectF(cx - 4.5f * density, carTop + 16.5f * density,
            cx + 4.5f * density, carTop + 20f * density), 1.2f * density, 1.2f * density, p)
        p.color = yellow
        c.drawRect(cx - 3.2f * density, carTop + 17.6f * density,
            cx + 3.2f * density, carTop + 18.9f * density, p)
        // headlights at the top (front) + taillights at the bottom
        p.color = Color.parseColor("#FFF6C8")
        // Headlights sit at the nose, 0.8–3 dp below the body top.
        c.drawOval(RectF(body.left + 1.6f * density, body.top + 0.8f * density,
            body.left + 5.4f * density, body.top + 3f * density), p)
        c.drawOval(RectF(body.right - 5.4f * density, body.top + 0.8f * density,
            body.right - 1.6f * density, body.top + 3f * density), p)
        p.color = Color.parseColor("#E5484D")
        c.drawRoundRect(RectF(body.left + 1.8f * density, body.bottom - 2.6f * density,
            body.left + 5.2f * density, body.bottom - 1.0f * density), 1f * density, 1f * density, p)
        c.drawRoundRect(RectF(body.right - 5.2f * density, body.bottom - 2.6f * density,
            body.right - 1.8f * density, body.bottom - 1.0f * density), 1f * density, 1f * density, p)
        c.restore()

        val result = BitmapDrawable(ctx.resources, bmp)
        // The whole cache is dropped once it holds over 300 entries, before the new entry goes in.
        if (arrowCache.size > 300) arrowCache.clear()
        arrowCache[key] = result
        return result
    }
}
