/*
 * Builds a RemoteConfig from a JSON string, giving each field a default and clamping both interval
 * values, so malformed or partial input still yields a usable object.
 */
package il.co.dalrevik.driver

import org.json.JSONObject

/**
 * קונפיגורציה מרחוק. הכל אופציונלי עם ברירת מחדל סבירה,
 * כך ששרת ישן/חלקי לעולם לא שובר את האפליקציה.
 */
data class RemoteConfig(
    val heartbeatSec: Int,
    val locationSec: Int,
    val driverMessage: String,
    val supportPhone: String,
    val minVersionCode: Int,
    val ridesUrl: String,
) {
    companion object {
        fun parse(json: String): RemoteConfig {
            val o = try {
                JSONObject(json)
            } catch (_: Exception) {
                // Unparseable text becomes an empty object, so every field takes its default.
                JSONObject()
            }
            // A heartbeat_sec of 5 is raised to 15 by coerceIn, and a blank support_phone falls
            // back to Config.SUPPORT_PHONE.
            return RemoteConfig(
                heartbeatSec = o.optInt("heartbeat_sec", 60).coerceIn(15, 900),
                locationSec = o.optInt("location_sec", 15).coerceIn(5, 300),
                driverMessage = o.optString("driver_message", ""),
                supportPhone = o.optString("support_phone", "").ifBlank { Config.SUPPORT_PHONE },
                minVersionCode = o.optInt("min_version_code", 0),
                ridesUrl = o.optString("rides_url", ""),
            )
        }
    }
}
