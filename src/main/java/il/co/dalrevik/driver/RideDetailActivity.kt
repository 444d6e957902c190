/*
 * Shows one ride by requesting ride_detail for the ride id in the intent. Inside the load callback
 * it adds a route map, an earnings card and an addresses and times card to content. The map view
 * is created in that callback and stored in map, so onResume and onPause can pass lifecycle calls
 * to it. Until the response arrives, map is null and those calls do nothing. Markers come from
 * makeMarker, and the viewport is fitted after layout with post.
 */
package il.co.dalrevik.driver

import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import org.json.JSONObject
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * פירוט נסיעה אחת: מפת המסלול, כתובות מוצא/יעד, שעות, מרחק, מחיר,
 * עמלה והרווח נטו.
 */
class RideDetailActivity : ScreenActivity() {

    private var map: MapView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titleView.text = "פירוט נסיעה"
        // A missing extra gives 0, and 0 is still sent as ride_id.
        val id = intent.getIntExtra("id", 0)
        load("ride_detail", JSONObject().put("ride_id", id)) { j ->
            val r = j.getJSONObject("ride")
            titleView.text = "נסיעה #${r.optInt("id")} · ${r.optString("date")}"

            // ── מפת המסלול + נקודות מוצא/יעד ─────────────────────────────
            val mapView = MapView(this)
            MapSetup.style(mapView)
            mapView.setMultiTouchControls(true)
            content.addView(mapView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 260)).apply { bottomMargin = Ui.dp(this@RideDetailActivity, 12) })
            map = mapView

            val pts = ArrayList<GeoPoint>()
            // Each route entry is a [lat, lng] array. Entries that aren't arrays are skipped, and
            // missing numbers become NaN through optDouble.
            r.optJSONArray("route")?.let { arr -> for (i in 0 until arr.length()) arr.optJSONArray(i)?.let { pt -> pts += GeoPoint(pt.optDouble(0), pt.optDouble(1)) } }
            val fromO = r.getJSONObject("from")
            // getJSONObject throws if from is absent, while to is optional. A destination without
            // lat gets no end marker, but its address is still shown below.
            val toO = r.optJSONObject("to")
            val from = GeoPoint(fromO.optDouble("lat"), fromO.optDouble("lng"))
            val to = toO?.takeIf { it.has("lat") }?.let { GeoPoint(it.optDouble("lat"), it.optDouble("lng")) }
            // The route is drawn only when it has two or more points. Its info window is removed,
            // so tapping the line opens no popup.
            if (pts.size >= 2) {
                mapView.overlays.add(Polyline(mapView).apply {
                    setPoints(pts)
                    outlinePaint.color = Color.parseColor("#111111")
                    outlinePaint.strokeWidth = Ui.dp(this@RideDetailActivity, 5).toFloat()
                    setInfoWindow(null)
                })
            }
            mapView.overlays.add(makeMarker(mapView, from, "#1E9E57"))
            to?.let { mapView.overlays.add(makeMarker(mapView, it, "#D93636")) }

            // התאמת התצוגה: כל המסלול אם יש, אחרת על המוצא.
            val bbox = (pts + listOfNotNull(from, to))
            // This is deferred with post because fitting a bounding box needs the view's measured
            // size. The bounds are scaled by 1.3 with 24dp padding. A single point is centred at
            // zoom 15, and any exception falls back to zoom 13 on the origin.
            mapView.post {
                try {
                    if (bbox.size > 1) mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(bbox).increaseByScale(1.3f), false, Ui.dp(this@RideDetailActivity, 24))
                    else { mapView.controller.setZoom(15.0); mapView.controller.setCenter(from) }
                } catch (_: Exception) { mapView.controller.setZoom(13.0); mapView.controller.setCenter(from) }
            }

            // ── הכנסה + חישוב ─────────────────────────────────────────────
            content.addView(Ui.card(this).apply {
                addView(Ui.text(this@RideDetailActivity, Ui.money(r.optDouble("net")), 32f, true, gravity = Gravity.CENTER))
                addView(Ui.text(this@RideDetailActivity, "הרווח שלך מהנסיעה", 13.5f, color = R.color.gogo_muted, gravity = Gravity.CENTER))
                addView(Ui.divider(this@RideDetailActivity).apply { (layoutParams as LinearLayout.LayoutParams).topMargin = Ui.dp(this@RideDetailActivity, 10) })
                addView(Ui.row(this@RideDetailActivity, if (r.optString("price_type") == "fixed") "מחיר קבוע" else "מונה", Ui.money(r.optDouble("fare"))))
                // The commission row appears only when commission is positive. The percentage is
                // cut to an int, so 12.5 shows as 12%.
                if (r.optDouble("commission") > 0) {
                    val pctLabel = if (r.optDouble("commission_pct") > 0) " (${r.optDouble("commission_pct").toInt()}%)" else ""
                    addView(Ui.row(this@RideDetailActivity, "עמלת GoGo$pctLabel", "−" + Ui.money(r.optDouble("commission")), color = R.color.gogo_red))
                }
                // The tip is green only when it is positive; otherwise it uses the ink colour.
                addView(Ui.row(this@RideDetailActivity, "🎁 טיפ", Ui.money(r.optDouble("tip")), color = if (r.optDouble("tip") > 0) R.color.gogo_green else R.color.gogo_ink))
                addView(Ui.row(this@RideDetailActivity, "אמצעי תשלום", r.optString("pay_label")))
            })

            // ── כתובות + שעות ────────────────────────────────────────────
            content.addView(Ui.card(this).apply {
                addView(Ui.text(this@RideDetailActivity, r.optString("kind_label"), 14f, true))
                addView(Ui.text(this@RideDetailActivity, "🟢  ${fromO.optString("addr")}", 16f, true).apply { setPadding(0, Ui.dp(this@RideDetailActivity, 8), 0, 0) })
                toO?.let { addView(Ui.text(this@RideDetailActivity, "🔴  ${it.optString("addr")}", 16f, true).apply { setPadding(0, Ui.dp(this@RideDetailActivity, 6), 0, Ui.dp(this@RideDetailActivity, 6)) }) }
                addView(Ui.divider(this@RideDetailActivity))
                addView(Ui.row(this@RideDetailActivity, "קבלה", r.optString("accepted")))
                addView(Ui.row(this@RideDetailActivity, "תחילת נסיעה", r.optString("started")))
                addView(Ui.row(this@RideDetailActivity, "סיום", r.optString("completed")))
                // isNull is true for a missing key and for JSON null, so both skip the distance
                // and duration rows.
                if (!r.isNull("km")) addView(Ui.row(this@RideDetailActivity, "מרחק", "${r.optDouble("km")} ק\"מ"))
                if (!r.isNull("minutes")) addView(Ui.row(this@RideDetailActivity, "משך", "${r.optInt("minutes")} דק'"))
            })
        }
    }

    /**
     * Draws an 18dp filled circle centred on the point with no info window. It is used in green
     * for the origin and red for the destination.
     */
    private fun makeMarker(mapView: MapView, gp: GeoPoint, color: String): Marker = Marker(mapView).apply {
        position = gp
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        infoWindow = null
        icon = ShapeDrawable(OvalShape()).also { it.paint.color = Color.parseColor(color); it.intrinsicWidth = Ui.dp(this@RideDetailActivity, 18); it.intrinsicHeight = Ui.dp(this@RideDetailActivity, 18) }
    }

    override fun onResume() { super.onResume(); map?.onResume() }
    /**
     * The map is paused before super, the reverse of onResume, which resumes it after super.
     */
    override fun onPause() { map?.onPause(); super.onPause() }
}
