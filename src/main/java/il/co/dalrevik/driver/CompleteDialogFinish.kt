/*
 * Completes a ride with the final amount and payment method, closes the dialog, reapplies ride
 * state, and shows any returned summary.
 */
package il.co.dalrevik.driver

import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

suspend fun MainActivity.completeDialogFinish(
    r: JSONObject, finalVal: Double?, method: String,
    ok: Button, dlg: AlertDialog
) {
    val resp = Rides.complete(applicationContext, r.optInt("id"), finalVal, method)
    // Re-enabled whether or not completion succeeded.
    ok.isEnabled = true
    // The failure path skips the summary dialog.
    if (!resp.ok) { toast(resp.msg()); dlg.dismiss(); shownRideKey = ""; applyOrPoll(resp.json); return }
    dlg.dismiss()
    shownRideKey = ""
    applyOrPoll(resp.json)
    resp.json.optJSONObject("summary")?.let { summaryDialog(it) }
}
