package il.co.dalrevik.driver

import android.content.Context
import android.location.Location

// SKELETON: replaced by the real class (issue 4)
object DeviceSync {
    suspend fun hello(ctx: Context) { TODO() }
    suspend fun heartbeat(ctx: Context, loc: Location?): Api.Resp = TODO()
    suspend fun fetchConfig(ctx: Context): Boolean = TODO()
    suspend fun ack(ctx: Context, id: Int, ok: Boolean, msg: String) { TODO() }
    fun forceLogout(ctx: Context, msg: String) { TODO() }
}
