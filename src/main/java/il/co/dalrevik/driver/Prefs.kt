package il.co.dalrevik.driver

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

class Prefs(ctx: Context) {
    private val p = ctx.applicationContext.getSharedPreferences("gogo", Context.MODE_PRIVATE)

    /**
     * Generated once and persisted; a blank stored value counts as missing and is replaced. Both
     * resets keep this key, so the id survives logout.
     */
    fun getInstallId(): String {
        val v = p.getString(K_INSTALL, null)
        if (!v.isNullOrBlank()) return v
        val id = UUID.randomUUID().toString()
        p.edit().putString(K_INSTALL, id).apply(); return id
    }
    fun getToken(): String? = p.getString("token", null)
    fun setToken(v: String?) { p.edit().putString("token", v).apply() }

    fun getOnboardToken(): String? = p.getString("onboard", null)
    fun setOnboardToken(v: String?) { p.edit().putString("onboard", v).apply() }

    fun getDriverName(): String? = p.getString("driver_name", null)
    fun setDriverName(v: String?) { p.edit().putString("driver_name", v).apply() }

    fun getFcmToken(): String? = p.getString("fcm_token", null)
    fun setFcmToken(v: String?) { p.edit().putString("fcm_token", v).apply() }

    fun getAvailable(): Boolean = p.getBoolean("available", false)
    fun setAvailable(v: Boolean) { p.edit().putBoolean("available", v).apply() }

    fun getPermsIntroDone(): Boolean = p.getBoolean("perms_intro", false)
    fun setPermsIntroDone(v: Boolean) { p.edit().putBoolean("perms_intro", v).apply() }

    /**
     * The "{}" fallback covers both a missing key and a stored null, so callers always get a JSON
     * object string.
     */
    fun getConfigJson(): String = p.getString("config", "{}") ?: "{}"
    fun setConfigJson(v: String) { p.edit().putString("config", v).apply() }

    fun getConfigVersion(): Int = p.getInt("config_version", 0)
    fun setConfigVersion(v: Int) { p.edit().putInt("config_version", v).apply() }

    /**
     * 0 means no device id has been stored.
     */
    fun getDeviceId(): Int = p.getInt("device_id", 0)
    fun setDeviceId(v: Int) { p.edit().putInt("device_id", v).apply() }

    fun getLastServerOk(): Long = p.getLong("last_ok", 0)
    fun setLastServerOk(v: Long) { p.edit().putLong("last_ok", v).apply() }
    fun getLastServerFail(): Long = p.getLong("last_fail", 0)
    fun setLastServerFail(v: Long) { p.edit().putLong("last_fail", v).apply() }

    fun getLastLocationAt(): Long = p.getLong("last_loc", 0)
    fun setLastLocationAt(v: Long) { p.edit().putLong("last_loc", v).apply() }

    // מזהי פקודות שכבר בוצעו
    fun getDoneCommands(): String = p.getString("done_cmds", "") ?: ""
    fun setDoneCommands(v: String) { p.edit().putString("done_cmds", v).apply() }

    /**
     * Only the main token counts; an onboard token alone does not mean logged in.
     */
    fun getLoggedIn(): Boolean = !getToken().isNullOrBlank()

    /** מאפס את הנתונים אבל שומר install, טוקן, שם, fcm, הרשאות ומזהה מכשיר */
    fun resetKeepLogin() {
        // Everything else is cleared: onboard token, availability, config and its version,
        // timestamps and done commands.
        val keep = setOf(K_INSTALL, "token", "driver_name", "fcm_token", "perms_intro", "device_id")
        val ed = p.edit()
        // Keys come from a snapshot of the current entries, and all removals go into one editor
        // applied once.
        p.all.keys.filter { it !in keep }.forEach { ed.remove(it) }
        ed.apply()
    }

    /** התנתקות מלאה — מוחק הכול חוץ מ-install ו-fcm. */
    fun logout() {
        // The push token is kept because PushService only stores it when onNewToken fires.
        val keep = setOf(K_INSTALL, "fcm_token") // שומרים install + fcm
        val ed = p.edit()
        p.all.keys.filter { it !in keep }.forEach { ed.remove(it) }
        ed.apply()
    }

    companion object { private const val K_INSTALL = "install_id" }
}
