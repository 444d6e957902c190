package il.co.dalrevik.driver

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Network layer — HttpURLConnection on Dispatchers.IO.
 *
 * Any failure caused by the connection itself (timeout / host unreachable / DNS / dropped socket)
 * is reported as code 0 instead of being thrown, so callers handle it through [Resp.network].
 */
object Api {

    class Resp(val code: Int, val json: JSONObject) {
        // ok  ⇔  HTTP 2xx AND the payload is not an explicit refusal (`ok: false` or an `error` key).
        val ok: Boolean
            get() = code in 200..299 && json.optBoolean("ok", true) && !json.has("error")
        /**
         * True on a 401 or when the body carries `logout: true`, even with a 2xx status.
         */
        val unauthorized: Boolean get() = code == 401 || json.optBoolean("logout", false)

        /**
         * No reply was received at all — every transport failure caught in [post] is reported
         * with code 0.
         */
        val network: Boolean get() = code == 0

        /** A one-line message — the server's own text first, a generic fallback otherwise. */
        fun msg(fallback: String = "משהו השתבש, נסו שוב"): String =
            json.optString("msg").ifBlank { json.optString("error") }.ifBlank { fallback }
    }

    suspend fun post(
        url: String,
        body: JSONObject,
        token: String? = null,
        installId: String? = null
    ): Resp = withContext(Dispatchers.IO) {
        // Declared outside the try so the finally block can disconnect; it stays null if the URL
        // cannot be opened.
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Milliseconds: 12 s to connect, 15 s between reads; exceeding either lands in the
                // outer catch as code 0.
                connectTimeout = 12000
                readTimeout = 15000
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "GoGoDriver/${BuildConfig.VERSION_NAME} (Android)")
                if (!token.isNullOrBlank()) setRequestProperty("X-Auth-Token", token)
                if (!installId.isNullOrBlank()) setRequestProperty("X-Install-Id", installId)
            }
            // Closing the stream finishes the request body before the status is read.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            // For 4xx/5xx inputStream throws, so the body comes from errorStream, which may be
            // null and then reads as "".
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // A JSON array or an empty body also falls into this fallback.
            val json = try { JSONObject(text) } catch (_: Exception) {
                // A non-JSON body (an HTML error page from a proxy, an empty 204, …): derive
                // `ok` from the status code and name the failure from the status.
                JSONObject()
                    .put("ok", code in 200..299)
                    .put("msg", if (code !in 200..299) "שגיאת שרת ($code)" else "")
            }
            Resp(code, json)
        } catch (_: Exception) {
            // A transport failure — never thrown to the caller; code 0 means
            // "the request never got a reply".
            Resp(0, JSONObject().put("ok", false).put("msg", "אין חיבור לאינטרנט"))
        } finally {
            conn?.disconnect()
        }
    }
}
