package il.co.dalrevik.driver

import android.app.Application
import android.content.Context

/**
 * Application entry point — process-wide bootstrap only.
 */
open class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Notify.channels(this)
        MapSetup.init(this)
        Prefs(this).installId // create the handset identity once, up front
        // Scheduled on every process start, after the install id has been created.
        HeartbeatWorker.schedule(this)
    }
}
