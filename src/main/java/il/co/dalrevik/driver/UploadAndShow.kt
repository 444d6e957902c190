/*
 * Finishes an upload: runs uploadResult on the IO dispatcher, closes the progress dialog, deletes
 * any captured photo, and on success stores the returned view, re-renders and reports the matching
 * document's automatic check. A mismatch opens a dialog whose retake button calls shoot again,
 * other results show a toast, and a failure toasts the returned error or a default.
 */
package il.co.dalrevik.driver

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

    internal suspend fun SignupActivity.uploadAndShow(dlg: AlertDialog, type: String, uri: android.net.Uri, mime: String, t: String, append: Boolean) {
        // Reading and posting the file run on the IO dispatcher; afterwards the method resumes in
        // the caller's context for the UI calls.
        val r = withContext(Dispatchers.IO) { uploadResult(uri, mime, type, t, append) }
        dlg.dismiss()
        // The temporary shot file is removed whether or not the upload succeeded.
        shotFile?.delete()
        if (r.optBoolean("ok")) {
            r.optJSONObject("view")?.let { view = it }
            render()
            val docs = view?.optJSONArray("docs")
            val docList = docs?.let { da -> (0 until da.length()).map { da.getJSONObject(it) } }
            // Only the first doc whose type equals the uploaded type is used; if none matches,
            // auto is null and the else toast applies.
            val doc = docList?.firstOrNull { it.optString("type") == type }
            val auto = doc?.optString("auto")
            when (auto) {
                "mismatch" -> {
                    // המספר במסמך לא נמצא – מסבירים ומציעים לצלם מחדש
                    AlertDialog.Builder(this)
                        .setTitle(if (type == "meter") "🔎 לא הצלחנו לאמת אוטומטית" else "🔎 המספר לא נקרא")
                        .setMessage(
                            (if (type == "meter") "לא הצלחנו לקרוא מהקבלה את מספר העוסק שמסרת (הדפסת המונה לפעמים לא ברורה למצלמה)."
                            else "לא הצלחנו לקרוא מהרישיון את מספר תעודת הזהות שמסרת.") +
                            "\n\nאם המסמך על שמך – אין צורך לעשות כלום, נציג יבדוק אותו בעין.\nרוצה לנסות שוב? צלמו קרוב, חד ובאור טוב."
                        )
                        .setPositiveButton("👍 הבנתי", null)
                        .setNegativeButton("📷 צילום מחדש") { _, _ -> shoot(type, false) }
                        .show()
                }
                "near" -> toast("✓ הועלה. המספר נקרא כמעט זהה – נציג יאשר בעין (אין צורך לצלם שוב)")
                "ok" -> toast(if (type == "meter") "✅ הועלה – מספר העוסק נמצא בקבלה" else "✅ הועלה – מספר ת.ז. נמצא ברישיון")
                "unread" -> toast("✓ הועלה. לא הצלחנו לקרוא את המספרים מהתמונה – נציג יבדוק ידנית (אפשר גם לצלם שוב, חד יותר)")
                else -> toast("✓ הועלה" + (if (doc?.optBoolean("can_add") == true) " – אם יש עוד עמוד (גב המסמך), לחצו \"➕ עוד עמוד\"" else " – נבדוק בהקדם"))
            }
        } else {
            toast("⚠️ " + r.optString("error", "ההעלאה נכשלה. נסו שוב."))
        }
    }
