/*
 * Switches driver availability on the server, then mirrors it locally by saving the flag, starting
 * or stopping DriverService and re-rendering. An unauthorized reply forces logout; other failures
 * show a dialog.
 */
package il.co.dalrevik.driver

import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

class ToggleAction(private val activity: MainActivity, private val goOn: Boolean, private val prefs: Prefs) {
    suspend fun run() {
        val body = JSONObject().put("on", if (goOn) 1 else 0)
        // Use the last known position; ask for a fresh one only when none is known yet
        if (goOn) (activity.myLoc ?: activity.currentLocation())?.let { body.put("lat", it.latitude).put("lng", it.longitude).put("accuracy", it.accuracy.toInt()) }
        val resp = Api.post(Config.AVAILABILITY, body, prefs.token, prefs.installId)
        // Returns before touching prefs or the service, so a lost session changes nothing locally.
        if (resp.unauthorized) { DeviceSync.forceLogout(activity.applicationContext, resp.msg("החשבון נותק")); return }
        if (!resp.ok) {
            activity.renderToggle(); AlertDialog.Builder(activity).setMessage(resp.msg())
                .setPositiveButton("אישור", null).show(); return
        }
        // Set only after the server accepts, so a failed request keeps the old value.
        prefs.available = goOn
        if (goOn) DriverService.start(activity.applicationContext) else DriverService.stop(activity.applicationContext)
        activity.renderAll()
        if (goOn) {
            // Going on turns camera following back on and centers on a known position.
            activity.follow = true; activity.renderFollow()
            activity.myLoc?.let { activity.centerOn(it, true) }
        }
        DeviceSync.heartbeat(activity.applicationContext, activity.myLoc)
    }
}
