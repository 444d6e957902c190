package il.co.dalrevik.driver

import android.content.Context
import android.location.Location
import org.json.JSONObject

/**
 * דיווח המכשיר לשרת: hello, דופק, הגדרות מרחוק ותוצאות פקודות.
 */
object DeviceSync {

    private suspend fun call(ctx: Context, action: String, body: JSONObject): Api.Resp {
        val p = Prefs(ctx)
        val resp = Api.post(Config.DEVICE_API + "?action=" + action, body, p.token, p.installId)
        // As in Rides.call: only a logged-in session is force-logged-out.
        if (resp.unauthorized && p.loggedIn) forceLogout(ctx, resp.msg("החשבון נותק מהמערכת"))
        return resp
    }

    /** מכריז על ההתקנה הזו ושומר את מזהה המכשיר שהשרת נותן. */
    suspend fun hello(ctx: Context) {
        val p = Prefs(ctx)
        val body = JSONObject()
            .put("install_id", p.installId)
            .put("model", DeviceInfo.model())
            .put("version_name", BuildConfig.VERSION_NAME)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("fcm_token", p.fcmToken ?: "")
            .put("perms", DeviceInfo.perms(ctx))
        val r = call(ctx, "hello", body)
        // A reply without an id keeps the one stored before.
        val id = r.json.optInt("device_id", 0)
        if (r.ok && id > 0) p.deviceId = id
    }

    /** דופק: זמינות, סוללה, הרשאות ומיקום אם יש. */
    suspend fun heartbeat(ctx: Context, loc: Location?): Api.Resp {
        val p = Prefs(ctx)
        val (pct, charging) = DeviceInfo.battery(ctx)
        val body = JSONObject()
            .put("available", p.available)
            .put("battery", pct)
            .put("charging", charging)
            .put("perms", DeviceInfo.perms(ctx))
        loc?.let { body.put("lat", it.latitude).put("lng", it.longitude).put("accuracy", it.accuracy.toInt()) }
        val r = call(ctx, "heartbeat", body)
        if (r.ok) {
            p.lastServerOk = System.currentTimeMillis()
            // גרסת הגדרות חדשה בשרת – מושכים אותה
            if (r.json.optInt("config_version", 0) > p.configVersion) fetchConfig(ctx)
        } else p.lastServerFail = System.currentTimeMillis()
        AppEvents.emit(AppEvents.STATUS)
        return r
    }

    /** מושך את ההגדרות מרחוק; RemoteConfig ו-Updater קוראים אותן מ-Prefs. */
    suspend fun fetchConfig(ctx: Context): Boolean {
        val r = call(ctx, "config", JSONObject())
        val cfg = r.json.optJSONObject("config")
        if (!r.ok || cfg == null) return false
        val p = Prefs(ctx)
        p.configJson = cfg.toString()
        p.configVersion = r.json.optInt("version", p.configVersion)
        AppEvents.emit(AppEvents.CONFIG)
        return true
    }

    /** תוצאת פקודה מרחוק. */
    suspend fun ack(ctx: Context, id: Int, ok: Boolean, msg: String) {
        call(ctx, "ack", JSONObject().put("id", id).put("ok", ok).put("msg", msg))
    }

    /** ניתוק מהשרת: עוצר את השירות, מוחק את החיבור ומודיע לנהג. */
    fun forceLogout(ctx: Context, msg: String) {
        DriverService.stop(ctx)
        Prefs(ctx).logout()
        Notify.alert(ctx, "🔒 התנתקת מהמערכת", msg)
        AppEvents.emit(AppEvents.LOGOUT)
    }
}
