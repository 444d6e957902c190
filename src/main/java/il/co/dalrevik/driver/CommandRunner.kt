/*
 * Dispatches remote commands received as JSON objects to device actions and reports each outcome
 * through DeviceSync.ack with a success flag and a message. A positive id is first checked against
 * a persisted list of recent ids so that a redelivered command runs once; a missing or zero id
 * skips that check. Any exception thrown by a handler is caught and acknowledged as a failure with
 * its message. clearCache empties the app cache directories and returns the bytes freed in KB.
 */
package il.co.dalrevik.driver

import android.content.Context
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.io.File

object CommandRunner {

    suspend fun run(ctx: Context, cmd: JSONObject) {
        val id = cmd.optInt("id", 0)
        val type = cmd.optString("cmd")

        // alreadyDone also records the id, so a command that later throws is still marked done and
        // is not run again.
        if (id > 0 && alreadyDone(ctx, id)) return // כבר בוצע – לא מריצים פעמיים

        val prefs = Prefs(ctx)
        try {
            when (type) {
                "ping" -> DeviceSync.ack(ctx, id, true, "pong")

                "wake" -> {
                    if (prefs.available && !DriverService.running) DriverService.start(ctx)
                    DeviceSync.ack(ctx, id, true, if (prefs.available) "ער – זמין" else "ער – לא זמין")
                }

                "message" -> {
                    // Uses payload.text when present and non-blank; otherwise it falls back to the
                    // top-level "text" field.
                    val text = cmd.optJSONObject("payload")?.optString("text")
                        ?.ifBlank { null } ?: cmd.optString("text")
                    Notify.alert(ctx, "📢 הודעה מהמוקד", text)
                    DeviceSync.ack(ctx, id, true, "הוצגה")
                }

                "refresh_config" -> {
                    val ok = DeviceSync.fetchConfig(ctx)
                    DeviceSync.ack(ctx, id, ok, if (ok) "הגדרות עודכנו (גרסה ${prefs.configVersion})" else "שגיאה במשיכת הגדרות")
                }

                "update" -> {
                    val msg = Updater.check(ctx, false)
                    DeviceSync.ack(ctx, id, true, msg)
                }

                "clear_cache" -> {
                    val freed = clearCache(ctx)
                    DeviceSync.ack(ctx, id, true, "נוקו $freed KB")
                }

                "reset_app" -> {
                    val freed = clearCache(ctx)
                    // The availability flag is saved before resetKeepLogin and written back after,
                    // so the reset does not change it.
                    val v = prefs.available
                    prefs.resetKeepLogin()         // איפוס הגדרות מקומיות
                    prefs.available = v
                    DeviceSync.hello(ctx)          // דיווח מיידי אחרי איפוס
                    DeviceSync.ack(ctx, id, true, "אופס (נוקו $freed KB)")
                    AppEvents.emit(AppEvents.RESTART)
                }

                "restart" -> {
                    // Acknowledged before the stop and the 1.5 s pause, so the reply does not wait
                    // for the restart.
                    DeviceSync.ack(ctx, id, true, "מופעל מחדש")
                    DriverService.stop(ctx)
                    delay(1500)
                    if (prefs.available) DriverService.start(ctx) else Unit
                    AppEvents.emit(AppEvents.RESTART)
                }

                "logout" -> {
                    DeviceSync.ack(ctx, id, true, "נותק")
                    DeviceSync.forceLogout(ctx, "החשבון נותק מהמערכת")
                }

                else -> DeviceSync.ack(ctx, id, false, "פקודה לא מוכרת: $type")
            }
        } catch (e: Exception) {
            DeviceSync.ack(ctx, id, false, "שגיאה: ${e.message}")
        }
    }

    @Synchronized
    private fun alreadyDone(ctx: Context, id: Int): Boolean {
        val p = Prefs(ctx)
        val set = p.doneCommands.split(',').filter { it.isNotBlank() }.toMutableList()
        if (set.contains(id.toString())) return true
        set.add(id.toString())
        // With 60 ids stored, adding a 61st drops the oldest, so an id older than the last 60
        // would run again.
        p.doneCommands = set.takeLast(60).joinToString(",")   // שומר 60 אחרונים
        return false
    }

    /** מנקה מטמון. מחזיר גודל שנוקה ב-KB. */
    fun clearCache(ctx: Context): Long {
        var freed = 0L
        listOfNotNull(ctx.cacheDir, ctx.codeCacheDir, ctx.externalCacheDir).forEach { dir ->
            freed += wipe(dir)
        }
        // Integer division: 3000 bytes freed reports 2 KB, and under 1024 bytes reports 0.
        return freed / 1024
    }

    private fun wipe(file: File?): Long {
        if (file == null) return 0
        var total = 0L
        // Only the directory's children are deleted, not the directory itself; sizes are summed
        // before deletion, so files that fail to delete are still counted.
        file.listFiles()?.forEach {
            total += it.walkBottomUp().filter { f -> f.isFile }.sumOf { f -> f.length() }
            it.deleteRecursively()
        }
        return total
    }
}
