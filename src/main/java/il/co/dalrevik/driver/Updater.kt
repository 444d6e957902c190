package il.co.dalrevik.driver

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Self-update via PackageInstaller with USER_ACTION_NOT_REQUIRED, so on
 * Android 12+ the OS shows no prompt. The downloaded APK is checked against
 * the server's SHA-256 when one is advertised.
 * Commit results are delivered to InstallReceiver; the 10-min cooldown is
 * stamped before install() is called.
 */
object Updater {
    private const val FILE = "update.apk"

    @Volatile private var running = false

    fun latestCode(ctx: Context): Int = try {
        JSONObject(Prefs(ctx).configJson).optInt("latest_version_code", 0)
    } catch (e: Exception) { 0 }

    /** True when the server advertises a build newer than this one. */
    fun hasUpdate(ctx: Context) = latestCode(ctx) > BuildConfig.VERSION_CODE

    /** True when the driver has an active ride or offer; updates are then deferred. */
    internal fun busy(): Boolean {
        val r = Rides.last ?: return false
        return !r.isNull("ride") || !r.isNull("offer")
    }

    internal fun sp(ctx: Context) = ctx.getSharedPreferences("gogo_update", Context.MODE_PRIVATE)

    /** Clears the pending-install marker and, on failure, starts the
     *  6-hour back-off for automatic checks. */
    fun markResult(ctx: Context, failed: Boolean) {
        sp(ctx).edit().putLong("pending_at", 0L).apply {
            if (failed) putLong("failed_at", System.currentTimeMillis())
        }.apply()
    }

    /** Consumes the relaunch flag: returns it, then clears it. */
    fun shouldRelaunch(ctx: Context): Boolean {
        val v = sp(ctx).getBoolean("relaunch", false)
        sp(ctx).edit().putBoolean("relaunch", false).apply()
        return v
    }

    /**
     * Downloads (reusing a verified cached APK), then commits a silent
     * install. [manual] bypasses the 10-minute pending and 6-hour failure
     * cooldowns but never the ride gate; returns a Hebrew status line for the toast.
     */
    suspend fun check(ctx: Context, manual: Boolean = false): String = withContext(Dispatchers.IO) {
        val cfg = try { JSONObject(Prefs(ctx).configJson) } catch (e: Exception) { JSONObject() }
        val latest = cfg.optInt("latest_version_code", 0)
        if (latest <= BuildConfig.VERSION_CODE) return@withContext "מעודכן (גרסה ${BuildConfig.VERSION_NAME})"
        if (running) return@withContext "העדכון כבר בהורדה"
        if (busy()) return@withContext "ממתין לסיום הנסיעה"
        val now = System.currentTimeMillis()
        if (!manual) {
            if (now - sp(ctx).getLong("pending_at", 0L) < 10 * 60_000L)
                return@withContext "ההתקנה כבר ממתינה"
            if (now - sp(ctx).getLong("failed_at", 0L) < 6 * 3_600_000L)
                return@withContext "ממתין – אפשר לעדכן מהתפריט"
        }
        // Checked again and set under the lock, so two checks that both got here never download together.
        synchronized(this) { if (running) return@withContext "העדכון כבר בהורדה"; running = true }
        try {
            val out = File(ctx.filesDir, FILE)
            val sha = cfg.optString("apk_sha256").lowercase()
            val haveVerified = out.exists() && (sha.isEmpty() || sha256(out) == sha)
            if (!haveVerified) {
                if (!download(ctx, out)) return@withContext "ההורדה נכשלה – ננסה שוב"
                if (sha.isNotEmpty() && sha256(out) != sha) {
                    out.delete()
                    return@withContext "הקובץ שהורד פגום – ננסה שוב"
                }
            }
            // Stamp the cooldown and the foreground-relaunch decision before committing
            sp(ctx).edit().putLong("pending_at", now).putBoolean("relaunch", OfferAlert.foreground).apply()
            install(ctx, out, latest, cfg.optString("latest_version_name"), manual)
            "מתקין גרסה ${cfg.optString("latest_version_name")}"
        } catch (e: Exception) {
            "שגיאה בעדכון: ${e.message}"
        } finally { running = false }
    }

    private fun download(ctx: Context, out: File): Boolean {
        val p = Prefs(ctx)
        val part = File(ctx.filesDir, "$FILE.part")
        var conn: HttpURLConnection? = null
        return try {
            val c = (URL("${Config.API}?action=apk").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000; readTimeout = 60_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-Auth-Token", p.token ?: "")
                setRequestProperty("X-Install-Id", p.installId)
            }
            conn = c
            c.outputStream.use { it.write("{}".toByteArray()) }
            if (c.responseCode != 200) false
            else {
                c.inputStream.use { ins -> part.outputStream().use { ins.copyTo(it, 65536) } }
                part.renameTo(out)
            }
        } catch (e: Exception) { part.delete(); false } finally { conn?.disconnect() }
    }

    @Throws(IOException::class)
    private fun install(ctx: Context, f: File, code: Int, name: String, manual: Boolean) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        if (Build.VERSION.SDK_INT >= 34) params.setRequestUpdateOwnership(true)
        val sid = installer.createSession(params)
        installer.openSession(sid).use { s ->
            s.openWrite("base.apk", 0, f.length()).use { out ->
                f.inputStream().use { it.copyTo(out, 65536) }
                s.fsync(out)
            }
            val intent = Intent(ctx, InstallReceiver::class.java)
                .putExtra("code", code).putExtra("name", name).putExtra("manual", manual)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            s.commit(PendingIntent.getBroadcast(ctx, 4242, intent, flags).intentSender)
        }
    }

    fun cleanup(ctx: Context) { File(ctx.filesDir, FILE).delete() }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val b = ByteArray(65536); var n: Int
            while (ins.read(b).also { n = it } > 0) md.update(b, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
