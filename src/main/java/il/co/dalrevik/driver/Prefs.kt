/*
 * Keeps the app's login, device identity, server config and timestamps in one private
 * SharedPreferences store and exposes each value as a typed property. Every setter writes with
 * apply, so the in-memory value changes at once and the disk write happens later. installId is
 * created on first read and then reused. The two reset methods differ only in which keys survive
 * the wipe.
 */
package il.co.dalrevik.driver

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

class Prefs(ctx: Context) {
    private val p = ctx.applicationContext.getSharedPreferences("gogo", Context.MODE_PRIVATE)

    /**
     * If nothing usable is stored (null or blank), a random UUID is generated, persisted and
     * returned, so later reads return the same id.
     */
    val installId: String get() {
        val v = p.getString(K_INSTALL, null)
        if (!v.isNullOrBlank()) return v
        val id = UUID.randomUUID().toString()
        p.edit().putString(K_INSTALL, id).apply(); return id
    }
    var token: String?
        get() = p.getString("token", null)
        set(v) { p.edit().putString("token", v).apply() }

    var onboardToken: String?
        get() = p.getString("onboard", null)
        set(v) { p.edit().putString("onboard", v).apply() }

    var driverName: String?
        get() = p.getString("driver_name", null)
        set(v) { p.edit().putString("driver_name", v).apply() }

    var fcmToken: String?
        get() = p.getString("fcm_token", null)
        set(v) { p.edit().putString("fcm_token", v).apply() }

    var available: Boolean
        get() = p.getBoolean("available", false)
        set(v) { p.edit().putBoolean("available", v).apply() }

    var permsIntroDone: Boolean
        get() = p.getBoolean("perms_intro", false)
        set(v) { p.edit().putBoolean("perms_intro", v).apply() }

    /**
     * Falls back to "{}" when unset, so callers parsing this as JSON get an empty object rather
     * than null.
     */
    var configJson: String
        get() = p.getString("config", "{}") ?: "{}"
        set(v) { p.edit().putString("config", v).apply() }

    var configVersion: Int
        get() = p.getInt("config_version", 0)
        set(v) { p.edit().putInt("config_version", v).apply() }

    var deviceId: Int
        get() = p.getInt("device_id", 0)
        set(v) { p.edit().putInt("device_id", v).apply() }

    var lastServerOk: Long
        get() = p.getLong("last_ok", 0)
        set(v) { p.edit().putLong("last_ok", v).apply() }
    var lastServerFail: Long
        get() = p.getLong("last_fail", 0)
        set(v) { p.edit().putLong("last_fail", v).apply() }

    var lastLocationAt: Long
        get() = p.getLong("last_loc", 0)
        set(v) { p.edit().putLong("last_loc", v).apply() }

    // מזהי פקודות שכבר בוצעו
    var doneCommands: String
        get() = p.getString("done_cmds", "") ?: ""
        set(v) { p.edit().putString("done_cmds", v).apply() }

    /**
     * Depends only on token: null, empty or whitespace all count as logged out.
     */
    val loggedIn: Boolean get() = !token.isNullOrBlank()

    /** מאפס את הנתונים אבל שומר install, טוקן, שם, fcm, הרשאות ומזהה מכשיר */
    fun resetKeepLogin() {
        // onboardToken, available, config, configVersion, timestamps and doneCommands are removed;
        // after this, configVersion reads 0 and configJson reads "{}".
        val keep = setOf(K_INSTALL, "token", "driver_name", "fcm_token", "perms_intro", "device_id")
        val ed = p.edit()
        // Removals from a snapshot of the current keys are batched in one editor, so a single
        // apply commits them together.
        p.all.keys.filter { it !in keep }.forEach { ed.remove(it) }
        ed.apply()
    }

    /** התנתקות מלאה — מוחק הכול חוץ מ-install ו-fcm. */
    fun logout() {
        // Besides the login reset, this also drops token, driver_name, perms_intro and device_id,
        // so loggedIn turns false while installId stays the same.
        val keep = setOf(K_INSTALL, "fcm_token") // שומרים install + fcm
        val ed = p.edit()
        p.all.keys.filter { it !in keep }.forEach { ed.remove(it) }
        ed.apply()
    }

    companion object { private const val K_INSTALL = "install_id" }
}
