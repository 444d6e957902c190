package il.co.dalrevik.driver

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri

/**
 * קוד התחברות — מדביקים מהמייל במקום להקליד 6 ספרות.
 * קישור gogodriver://code/123456 נפתח כאן ישר.
 */
object CodePaste {
    /**
     * Kept only in memory, so after a process restart an already tried code can be offered again.
     */
    private var lastTried = ""

    /** מחלץ את הקוד מקישור gogodriver://code/123456 או מפרמטר c */
    fun fromUri(u: Uri?): String? {
        if (u == null || u.scheme != "gogodriver") return null
        // The path segment wins over the c parameter. Non-digits are stripped, so "12-34-56"
        // becomes "123456", and the result must be exactly 6 digits.
        val c = (u.pathSegments.firstOrNull() ?: u.getQueryParameter("c") ?: "")
            .filter { it.isDigit() }
        return if (c.length == 6) c else null
    }

    /** מחפש קוד התחברות בלוח-הגזירים — אם הועתק מהמייל */
    fun fromClipboard(ctx: Context): String? {
        // Any failure reading the clipboard is treated as "no code".
        var t = try {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString()
        } catch (_: Exception) { null }
        t = t?.trim() ?: return null
        // The lookarounds stop 6 digits being taken from a longer number. drop(1) skips the whole
        // match and joins the filled groups, so "123-456" becomes "123456".
        return when {
            // 6 ספרות לבד, או 123-456 — קוד מובהק
            t.matches(Regex("^\\d{3}[- ]?\\d{3}$")) -> t.filter { it.isDigit() }
            // קישור עם המילה GoGo / קוד — מחלצים 6 ספרות
            t.contains("GoGo", true) || t.contains("קוד") ->
                Regex("gogodriver://code/(\\d{6})|code\\.php\\?c=(\\d{6})|(?<!\\d)(\\d{3})[- ]?(\\d{3})(?!\\d)").find(t)
                    ?.groupValues?.drop(1)?.filter { it.isNotEmpty() }?.joinToString("")
            // בכוונה לא לוקחים 6 ספרות סתם
            else -> null
        }?.takeIf { it.length == 6 && it != lastTried }
    }

    /**
     * Call this after submitting a code so the same clipboard text is not suggested again.
     */
    fun tried(code: String) { lastTried = code }
}
