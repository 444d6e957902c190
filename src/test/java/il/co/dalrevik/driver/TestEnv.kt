package il.co.dalrevik.driver

import android.content.Context
import android.os.Looper
import gogo.DispatchStub
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The dispatch stand-in (stubs/) for every test, and the waiting that Robolectric's looper needs. */
object TestEnv {
    const val CODE = "123456"

    /** A file the stand-in serves as the newer APK. */
    val apk: File by lazy {
        File.createTempFile("gogo-update", ".apk").apply { writeBytes(ByteArray(5000) { (it * 7).toByte() }); deleteOnExit() }
    }

    /** Started once per JVM; Config reads its address from the "gogo.base" property when first used. */
    val stub: DispatchStub by lazy {
        DispatchStub.start(0, CODE, apk).also { System.setProperty("gogo.base", "http://127.0.0.1:${it.port()}/gogo") }
    }

    /** The stand-in with no drivers, rides or records left from an earlier test. */
    fun fresh(): DispatchStub = stub.also { it.reset() }

    /** Logs a driver in on the stand-in, as LoginActivity does, and returns the app's prefs. */
    fun login(ctx: Context): Prefs {
        val p = Prefs(ctx)
        val r = runBlocking { Api.post(Config.JOIN, JSONObject().put("code", CODE), installId = p.installId) }
        assertTrue(r.json.toString(), r.ok)
        p.token = r.json.getString("token")
        p.driverName = r.json.optJSONObject("driver")?.optString("name")
        p.permsIntroDone = true
        return p
    }

    /**
     * Runs the main looper (and lets background calls finish) until [done] holds; [stepMs] moves the
     * looper's clock on each round, for delays and animations.
     */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15_000, stepMs: Long = 0, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(15)
        }
    }

    /** The stand-in's records of [action]. */
    fun calls(action: String): List<Map<String, Any?>> =
        synchronized(stub.calls) { stub.calls.filter { it["action"] == action } }
}
