/*
 * Routes each event string from the app's event flow to a MainActivity action; any unrecognized
 * value falls back to a full re-render.
 */
package il.co.dalrevik.driver

import android.content.Intent
import kotlinx.coroutines.flow.FlowCollector

class AppEventCollector(private val activity: MainActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        when (value) {
            AppEvents.STATE -> activity.pollNow()
            // Finishing after launching login removes this screen from the back stack.
            AppEvents.LOGOUT -> { activity.startActivity(Intent(activity, LoginActivity::class.java)); activity.finish() }
            AppEvents.RESTART -> activity.restartUi()
            else -> activity.renderAll()
        }
    }
}
