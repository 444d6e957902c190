package il.co.dalrevik.driver

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The rider's photo.
 *
 * Fetched on a background thread to a file keyed by the URL (so a changed photo never serves a stale
 * one), shown as a circle, and hidden, not left empty, when there is no photo or it cannot be
 * downloaded.
 */
object Avatar {

    private var shownUrl = ""

    /** The latest request's URL: only its photo is shown, and only it drops the other cached ones. */
    @Volatile private var wantedUrl = ""

    /**
     * Load [url] into every [ImageView] in [views]. A blank URL hides them. A photo already cached
     * for this URL is not downloaded again.
     */
    fun show(ctx: Context, scope: CoroutineScope, url: String, vararg views: ImageView) {
        wantedUrl = url
        if (url.isBlank()) { views.forEach { it.visibility = View.GONE }; return }

        scope.launch {
            // toUInt avoids a minus sign in the name: a hashCode of -1 gives
            // "avatar_ffffffff.jpg".
            val file = File(ctx.filesDir, "avatar_${url.hashCode().toUInt().toString(16)}.jpg")
            val ok = withContext(Dispatchers.IO) {
                // An empty file counts as not cached and is fetched again.
                if (file.exists() && file.length() > 0) return@withContext true
                try {
                    // Drop every stale avatar first — one cached photo is enough. A request that a
                    // newer one has replaced leaves them, so it never deletes the newer one's file.
                    if (url == wantedUrl) ctx.filesDir.listFiles { f -> f.name.startsWith("avatar_") }?.forEach { it.delete() }
                    URL(url).openStream().use { input -> file.outputStream().use { out -> input.copyTo(out) } }
                    true
                } catch (_: Exception) {
                    // Removes a partial download, which the length check above would otherwise
                    // treat as cached.
                    file.delete()
                    false
                }
            }
            // A newer request has replaced this one, so its photo is the one shown.
            if (url != wantedUrl) return@launch
            // decodeFile returns null for an unreadable image, which hides the views like a failed
            // download.
            val bmp = if (ok) BitmapFactory.decodeFile(file.absolutePath) else null
            if (bmp == null) { views.forEach { it.visibility = View.GONE }; return@launch }

            for (v in views) {
                val round = RoundedBitmapDrawableFactory.create(ctx.resources, bmp).apply { isCircular = true }
                v.setImageDrawable(round)
                v.visibility = View.VISIBLE
            }
            // Set only after a successful display, so current() returns "" until a photo has been
            // shown.
            shownUrl = url
        }
    }

    fun current(): String = shownUrl
}
