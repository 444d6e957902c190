/*
 * Refetches device config, then sends a heartbeat with myLoc and toasts its outcome.
 */
package il.co.dalrevik.driver

suspend fun MainActivity.buildMenuRefresh() {
    DeviceSync.fetchConfig(applicationContext)
    val hb = DeviceSync.heartbeat(applicationContext, myLoc)
    toast(if (hb.ok) "🔄 עודכן" else hb.msg())
}
