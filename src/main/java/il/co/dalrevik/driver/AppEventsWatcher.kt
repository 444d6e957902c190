/*
 * Feeds every AppEvents.flow emission to a collector bound to this activity.
 */
package il.co.dalrevik.driver

class AppEventsWatcher(private val activity: MainActivity) {
    suspend fun run() { AppEvents.flow.collect(AppEventCollector(activity)) }
}
