package il.co.dalrevik.driver

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// SKELETON: replaced by the real class (issue 4)
class DriverService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    companion object {
        @Volatile var running = false
        fun start(ctx: Context) { TODO() }
        fun stop(ctx: Context) { TODO() }
    }
}
