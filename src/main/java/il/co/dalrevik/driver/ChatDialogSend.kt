/*
 * Sends a trimmed chat message, toasts failures, and applies the returned JSON in either case.
 */
package il.co.dalrevik.driver

suspend fun MainActivity.chatDialogSend(rideId: Int, txt: String) {
    val r = Rides.msgSend(applicationContext, rideId, txt.trim())
    if (!r.ok) toast(r.msg())
    applyOrPoll(r.json)
}
