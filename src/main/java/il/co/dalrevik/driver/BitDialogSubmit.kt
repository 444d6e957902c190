/*
 * Saves the trimmed dialog input through Rides.setBit, then toasts the saved bit_phone or the
 * error.
 */
package il.co.dalrevik.driver

import android.widget.EditText

suspend fun MainActivity.bitDialogSubmit(input: EditText) {
    val num = input.text.toString().trim()
    val r = Rides.setBit(applicationContext, num)
    toast(
        if (r.ok) "💙 נשמר: " + r.json.optString("bit_phone")
        else r.msg()
    )
}
