/*
 * Posts a sign-up code with device details, restores the button, then passes a token-bearing
 * response to loginDone or shows the error.
 */
package il.co.dalrevik.driver

import android.view.View

import org.json.JSONObject

// ============================ הצטרפות ================================


    internal suspend fun SignupActivity.submitCodeRequest(code: String) {
        val r = Api.post(Config.JOIN, JSONObject()
            .put("code", code).put("device_name", "Cabby · " + DeviceInfo.model()).put("platform", "android"), installId = prefs.installId)
        codeBtn?.apply { isEnabled = true; alpha = 1f; text = "כניסה" }
        // A success flag alone is not enough; the response must also carry a non-blank token.
        if (r.ok && r.json.optString("token").isNotBlank()) {
            loginDone(r.json)
            return
        }
        codeErr?.apply { text = "⚠️ ${r.msg("הקוד לא נכון או שפג תוקפו")}"; visibility = View.VISIBLE }
    }
