/*
 * Turns a picked file into an upload response: prepares its bytes, reads numbers for OCR types
 * that have a bitmap, posts them, and turns any exception into an ok=false JSON with an error.
 */
package il.co.dalrevik.driver

import org.json.JSONObject

// ============================ העלאה ====================================

    internal suspend fun SignupActivity.uploadResult(uri: android.net.Uri, mime: String, type: String, t: String, append: Boolean): JSONObject {
        return try {
            val p = prepare(uri, mime)
            val plate = if (type in SignupActivity.OCR_TYPES && p.bmp != null) readNumbers(p.bmp) else null
            postFile(t, type, append, p.bytes, p.name, p.ct, plate)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "ההעלאה נכשלה")
        }
    }
