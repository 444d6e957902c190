/*
 * Handles Firebase Cloud Messaging traffic for the driver app. A new FCM token is saved to Prefs
 * and, if a session exists, announced through DeviceSync.hello. Incoming data messages are routed
 * in a fixed order: a non-blank "cmd" runs a command, and that check comes before any "type".
 * Otherwise, type "offer" shows an offer alert and type "ride" emits a state event plus a
 * notification for known event names. Anything else becomes a plain notification, but only when it
 * has a title.
 */
package il.co.dalrevik.driver

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val p = Prefs(this)
        // The token is stored even when logged out; logout keeps fcm_token, so it is still there
        // after the next login.
        p.fcmToken = token
        if (p.loggedIn) {
            // Launched on a new IO scope that is not awaited, so this callback returns before
            // hello finishes.
            CoroutineScope(Dispatchers.IO).launch { DeviceSync.hello(applicationContext) }
        }
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val d = msg.data

        // --- פקודה ---
        val cmd = d["cmd"]
        if (!cmd.isNullOrBlank()) {
            // A missing or non-numeric id becomes 0.
            val id = d["id"]?.toIntOrNull() ?: 0
            val cj = JSONObject().put("id", id).put("cmd", cmd)
            // The payload goes in as a nested object if it parses as a JSON object. Otherwise the
            // raw string is stored under "text", e.g. payload "hi" gives
            // {"id":0,"cmd":…,"text":"hi"}.
            d["payload"]?.let { raw ->
                try { cj.put("payload", JSONObject(raw)) } catch (_: Exception) { cj.put("text", raw) }
            }
            // מריצים עם timeout של 9 שניות
            runBlocking {
                // Blocks the messaging callback until CommandRunner finishes or 9000 ms pass. On
                // timeout the result is null and is ignored.
                withTimeoutOrNull(9_000) { CommandRunner.run(applicationContext, cj) }
            }
            return
        }

        // --- הצעת נסיעה ---
        if (d["type"] == "offer") {
            OfferAlert.show(applicationContext, d["offer_id"]?.toIntOrNull() ?: 0); return
        }

        // --- עדכון מצב/ביטול נסיעה ---
        if (d["type"] == "ride") {
            // Emitted for every ride message, including event names not listed below.
            AppEvents.emit(AppEvents.STATE)
            // Each check compares against a different value, so at most one alert fires per
            // message.
            if (d["event"] == "cancelled") {
                OfferAlert.clear(this)
                // Any "by" value other than "customer", including a missing one, is attributed to
                // the second label.
                val who = if (d["by"] == "customer") "הלקוח" else "המוקד"
                Notify.alert(this, "❌ הנסיעה בוטלה", "הנסיעה #${d["ride_id"]} בוטלה על ידי ${who}")
            }
            if (d["event"] == "future_new") {
                Notify.alert(this, "📅 נסיעה עתידית חדשה", d["text"] ?: "")
            }
            if (d["event"] == "future_remind") {
                Notify.alert(this, "⏰ נסיעה מתוזמנת בעוד שעה", d["text"] ?: "")
            }
            if (d["event"] == "future_start") {
                Notify.alert(this, "🚖 הנסיעה המתוזמנת התחילה", d["text"] ?: "")
            }
            if (d["event"] == "future_cancel") {
                Notify.alert(this, "📅 שינוי בנסיעה מתוזמנת", d["text"] ?: "")
            }
            if (d["event"] == "new_customer") {
                Notify.alert(this, "📲 לקוח חדש שלך!", d["text"] ?: "")
            }
            if (d["event"] == "rated") {
                Notify.alert(this, "⭐ קיבלת דירוג", d["text"] ?: "")
            }
            if (d["event"] == "msg") {
                Notify.alert(this, "💬 הודעה מהלקוח", d["text"] ?: "")
            }
            if (d["event"] == "near") {
                // Only near, tip and paid have fallback text; the other events show an empty body
                // when "text" is missing.
                Notify.alert(this, "📍 מתקרבים ללקוח", d["text"] ?: "עוד כ-500 מ' לאיסוף")
            }
            if (d["event"] == "tip") {
                Notify.alert(this, "🎁 טיפ מהלקוח", d["text"] ?: "הלקוח הוסיף טיפ")
            }
            if (d["event"] == "paid") {
                Notify.alert(this, "✅ הלקוח שילם", d["text"] ?: "הלקוח אישר תשלום")
            }
            return
        }

        // --- הודעה רגילה ---
        val title = msg.notification?.title ?: d["title"] ?: return
        val body = msg.notification?.body ?: d["body"] ?: ""
        Notify.alert(this, title, body)
    }
}
