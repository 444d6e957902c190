/*
 * Sends an accept or skip for a ride offer, then hides the offer and applies the reply JSON or
 * polls.
 */
package il.co.dalrevik.driver

class OfferAnswerAction(private val activity: MainActivity, private val accept: Boolean, private val id: Int) {
    suspend fun run() {
        val app = activity.applicationContext
        val resp = if (accept) Rides.accept(app, id) else Rides.skip(app, id)
        // Restores the offer box whether the request succeeded or failed.
        activity.offerBox.apply { alpha = 1f; isEnabled = true }
        if (!resp.ok) activity.toast(resp.msg())
        activity.hideOffer(); activity.applyOrPoll(resp.json)
    }
}
