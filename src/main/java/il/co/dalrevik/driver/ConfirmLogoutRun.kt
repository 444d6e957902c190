/*
 * Logs out by switching availability off if it is on, notifying the server, stopping
 * DriverService, clearing prefs and opening LoginActivity.
 */
package il.co.dalrevik.driver

import android.content.Intent
import org.json.JSONObject

suspend fun MainActivity.confirmLogoutRun() {
    val p = Prefs(this)
    if (p.available) Api.post(Config.AVAILABILITY, JSONObject().put("on", 0), p.token, p.installId)
    Api.post(Config.LOGOUT, JSONObject(), p.token, p.installId)
    DriverService.stop(applicationContext)
    p.logout()
    startActivity(Intent(this, LoginActivity::class.java))
    finish()
}
