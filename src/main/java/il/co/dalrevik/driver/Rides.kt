/*
 * Wraps each driver action as a POST to the configured API endpoint, naming the action in the
 * query string and attaching the stored token and install id. Every action goes through call. If a
 * reply is unauthorized while the user is logged in, call forces a logout. A reply that carries a
 * priority field is cached in last, and the time of that success is recorded.
 */
package il.co.dalrevik.driver

import android.content.Context
import org.json.JSONObject

object Rides {
    @Volatile var last: JSONObject? = null          // latest response that carried "priority"
    @Volatile var notifiedOffer = 0

    /**
     * body defaults to an empty JSONObject, so actions with no parameters, such as state, send an
     * empty object.
     */
    suspend fun call(ctx: Context, action: String, body: JSONObject = JSONObject()): Api.Resp {
        val p = Prefs(ctx)
        val resp = Api.post(Config.API + "?action=" + action, body, p.token, p.installId)
        // A forced logout happens only for a logged-in session, and a fixed fallback text is
        // passed to resp.msg for the logout message.
        if (resp.unauthorized && p.loggedIn)
            DeviceSync.forceLogout(ctx, resp.msg("החשבון נותק מהמערכת"))
        // Only replies with priority replace last and update lastServerOk, so a reply without it
        // leaves the previous snapshot untouched.
        if (resp.json.has("priority")) {
            last = resp.json
            p.lastServerOk = System.currentTimeMillis()
        }
        return resp
    }

    suspend fun state(ctx: Context) = call(ctx, "state")
    suspend fun accept(ctx: Context, offerId: Int) = call(ctx, "offer_accept", JSONObject().put("offer_id", offerId))
    suspend fun skip(ctx: Context, offerId: Int) = call(ctx, "offer_skip", JSONObject().put("offer_id", offerId))
    suspend fun arrived(ctx: Context, rideId: Int) = call(ctx, "ride_arrived", JSONObject().put("ride_id", rideId))
    suspend fun start(ctx: Context, rideId: Int) = call(ctx, "ride_start", JSONObject().put("ride_id", rideId))
    /**
     * A null fare is sent as 0.0, e.g. complete(ctx, 7, null, "cash") posts ride_id 7, fare 0.0,
     * pay_method cash.
     */
    suspend fun complete(ctx: Context, rideId: Int, fare: Double?, pay: String) = call(
        ctx, "ride_complete",
        JSONObject().put("ride_id", rideId).put("fare", fare ?: 0.0).put("pay_method", pay)
    )
    suspend fun msgSend(ctx: Context, rideId: Int, text: String) = call(
        ctx, "msg_send", JSONObject().put("ride_id", rideId).put("text", text)
    )
    suspend fun msgsRead(ctx: Context, rideId: Int) = call(ctx, "msgs_read", JSONObject().put("ride_id", rideId))
    suspend fun setBit(ctx: Context, phone: String) = call(ctx, "set_bit", JSONObject().put("bit_phone", phone))
    /**
     * noShow true sends reason no_show, and false sends other.
     */
    suspend fun cancel(ctx: Context, rideId: Int, noShow: Boolean) = call(
        ctx, "ride_cancel", JSONObject().put("ride_id", rideId).put("reason", if (noShow) "no_show" else "other")
    )
}
