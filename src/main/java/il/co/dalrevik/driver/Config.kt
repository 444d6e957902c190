/*
 * Derives every backend URL from one base: actions are query variants of the API script, while
 * document upload and terms are separate scripts.
 */
package il.co.dalrevik.driver

/** כתובות הבקאנד. */
object Config {
    // The system property "gogo.base" points runs and tests at another server (the stand-in in stubs/).
    private val GOGO = System.getProperty("gogo.base") ?: "https://driver-backend.example/gogo"
    val API = "$GOGO/app/api.php"
    /**
     * This URL already carries a query string, so any extra parameters must be joined with &.
     */
    val JOIN = "$API?action=join"
    val AVAILABILITY = "$API?action=availability"
    val LOGOUT = "$API?action=logout"
    val SIGNUP = "$API?action=signup"          // הרשמת נהג חדש
    val SIGNUP_STATUS = "$API?action=signup_status" // סטטוס הרשמה
    val SIGNUP_IDS = "$API?action=signup_ids"
    val DOCS_UPLOAD = "$GOGO/drivers/docs.php"    // העלאת מסמכים
    val TERMS = "$GOGO/drivers/terms.php"         // תנאי שירות
    /** אותה כתובת כמו API. */
    val DEVICE_API = API

    /** טלפון מוקד. */
    const val SUPPORT_PHONE = "050-0000000"
}
