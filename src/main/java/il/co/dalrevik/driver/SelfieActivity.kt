/*
 * Shows a full-screen front-camera preview under a face outline and tips. Pressing the shutter
 * saves one JPEG to the app cache, then swaps the live preview for a decoded still and the shutter
 * bar for a retake/use bar. onCreate builds the views in code, then starts the camera directly or
 * after the CAMERA permission request. shoot writes the file and fills the still view on save,
 * again deletes that file and restores the preview, and the use button returns the file URI as
 * RESULT_OK data. The fields capture and file carry state between these steps.
 */
package il.co.dalrevik.driver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface

import java.io.File

/**
 * CameraX selfie capture with a live FRONT-camera preview and a face outline
 * to line the face up in.
 * Returns the saved file URI via RESULT_OK + data.
 */
class SelfieActivity : AppCompatActivity() {

    private lateinit var preview: PreviewView
    private lateinit var still: ImageView
    private lateinit var msg: TextView
    private lateinit var barShoot: View
    private lateinit var barUse: View
    /**
     * Stays null until startCamera binds the use cases, and shoot returns early while it is null,
     * so shutter taps before binding do nothing.
     */
    private var capture: ImageCapture? = null
    /**
     * Holds the latest shot and is set as soon as a capture starts. The use button sets a result
     * only when this is non-null; otherwise the activity just finishes with no result set.
     */
    private var file: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Edge.setup(this)
        // Wraps Ui.dp as a one-argument lambda so the builders below and txtBtn can take it.
        val dp = { v: Int -> Ui.dp(this, v) }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK)
        }

        // ---- preview + face frame ----
        val frame = FrameLayout(this)
        // FILL_CENTER covers the whole frame and crops the excess, like the still's CENTER_CROP,
        // so the frozen shot lines up with the live view under the outline.
        preview = PreviewView(this).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
        still = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.GONE
        }
        // Children stack in add order: preview, then the still on top of it, then the face
        // outline, so the outline stays visible over both the live and the frozen image.
        frame.addView(preview, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        frame.addView(still, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        frame.addView(FaceFrame(this), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        msg = TextView(this).apply {
            text = "מכניסים את הפנים לתוך המסגרת"
            setTextColor(Color.WHITE); textSize = 18f; gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setShadowLayer(6f, 0f, 1f, Color.BLACK)
            setPadding(dp(12), dp(18), dp(12), 0)
        }
        frame.addView(msg, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))

        // tips over the preview
        val tips = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(14))
        }
        listOf("🧢 בלי כובע", "👓 בלי משקפיים", "💡 אור על הפנים").forEach { t ->
            tips.addView(TextView(this).apply {
                text = t; setTextColor(Color.WHITE); textSize = 13.5f
                setTypeface(typeface, Typeface.BOLD)
                setBackgroundResource(R.drawable.bg_pill_dark)
                setPadding(dp(11), dp(6), dp(11), dp(6))
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(4); marginEnd = dp(4) })
        }
        frame.addView(tips, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))

        // Height 0 with weight 1 lets the frame take all the vertical space left after the bottom
        // bar.
        root.addView(frame, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // ---- bottom bar (shoot / use) ----
        barShoot = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(14), dp(10), dp(18))
            // Cancel finishes without calling setResult, so the caller gets the default canceled
            // result.
            addView(txtBtn(dp, "ביטול") { finish() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // big shutter
            addView(View(this@SelfieActivity).apply {
                setBackgroundResource(R.drawable.bg_shutter)
                setOnClickListener { shoot() }
            }, LinearLayout.LayoutParams(dp(76), dp(76)))
            // This empty spacer has the same weight as the cancel button, which keeps the 76dp
            // shutter horizontally centered.
            addView(View(this@SelfieActivity),
                LinearLayout.LayoutParams(0, 1, 1f)) // balance
        }
        // Starts GONE; shoot's success callback and again always toggle it opposite to barShoot,
        // so only one bar shows at a time.
        barUse = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(14), dp(10), dp(18)); visibility = View.GONE
            addView(txtBtn(dp, "↺ צילום חוזר") { again() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(TextView(this@SelfieActivity).apply {
                text = "✓ להעלאה"; textSize = 17f; gravity = Gravity.CENTER
                setTextColor(0xFF111111.toInt()); setTypeface(typeface, Typeface.BOLD)
                setBackgroundResource(R.drawable.bg_btn_yellow)
                setPadding(dp(22), dp(13), dp(22), dp(13))
                setOnClickListener {
                    // The result is a file URI pointing into the app's cache folder "shots".
                    file?.let { setResult(RESULT_OK, Intent().setData(Uri.fromFile(it))) }
                    finish()
                }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(10) })
        }
        root.addView(barShoot); root.addView(barUse)
        setContentView(root)
        Edge.pad(root)

        // If the permission is already granted the camera starts at once; otherwise askCam
        // requests it and starts the camera only on grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) startCamera()
        else askCam.launch(Manifest.permission.CAMERA)
    }

    /**
     * Builds the white text buttons used for cancel and retake; r runs on each click.
     */
    private fun txtBtn(dp: (Int) -> Int, label: String, r: () -> Unit) = TextView(this).apply {
        text = label; setTextColor(Color.WHITE); textSize = 16f; gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD); setPadding(dp(14), dp(12), dp(14), dp(12))
        setOnClickListener { r() }
    }

    /**
     * Created as a property initializer so it is registered before the activity starts, as
     * registerForActivityResult requires. A denial shows a message and closes the screen.
     */
    private val askCam = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) startCamera()
        else {
            Toast.makeText(this, "צריך לאשר גישה למצלמה כדי לצלם סלפי", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun startCamera() {
        // getInstance completes asynchronously; the listener runs on the main thread once the
        // provider is ready, and only then is capture assigned.
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            try {
                val provider = future.get()
                val prev = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
                capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
                // unbindAll clears any earlier binding before preview and capture are bound to
                // this activity's lifecycle, so the camera stops and resumes with the activity.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, prev, capture!!)
            } catch (e: Exception) {
                Toast.makeText(this, "לא נמצאה מצלמה קדמית", Toast.LENGTH_LONG).show()
                finish()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun shoot() {
        val cap = capture ?: return
        // mkdirs does nothing if the folder already exists, and the millisecond timestamp keeps
        // each shot's name distinct.
        val dir = File(cacheDir, "shots").apply { mkdirs() }
        val out = File(dir, "selfie_${System.currentTimeMillis()}.jpg")
        file = out
        // Requests horizontal-reversal metadata for the saved file, matching the mirrored look of
        // a front-camera preview.
        val meta = ImageCapture.Metadata().apply { isReversedHorizontal = true }
        cap.takePicture(
            ImageCapture.OutputFileOptions.Builder(out).setMetadata(meta).build(),
            ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(r: ImageCapture.OutputFileResults) {
                    // inSampleSize 4 decodes at a quarter of each dimension, so a 4000x3000 photo
                    // becomes 1000x750, which is enough for the on-screen check. decodeFile can
                    // return null, which is why bmp is nullable.
                    var bmp = BitmapFactory.decodeFile(out.absolutePath,
                        BitmapFactory.Options().apply { inSampleSize = 4 })
                    // A failed EXIF read falls back to no rotation and no flip, showing the bitmap
                    // as decoded.
                    val orient = try { ExifInterface(out.absolutePath)
                        .rotationDegrees } catch (e: Exception) { 0 }
                    val flipped = try { ExifInterface(out.absolutePath)
                        .isFlipped } catch (e: Exception) { false }
                    bmp?.let {
                        if (orient != 0 || flipped) {
                            // The mirror is applied first and the rotation second; for example, a
                            // flipped image with 270 degrees is mirrored and then turned 270
                            // degrees.
                            val m = Matrix().apply {
                                if (flipped) postScale(-1f, 1f); postRotate(orient.toFloat())
                            }
                            // Only the in-memory preview copy is corrected; the JPEG on disk keeps
                            // its pixels and EXIF as saved.
                            bmp = Bitmap.createBitmap(it, 0, 0, it.width, it.height, m, true)
                        }
                    }
                    // If bmp is null the still shows nothing, but the screen still switches to
                    // review mode.
                    still.setImageBitmap(bmp); still.visibility = View.VISIBLE
                    // INVISIBLE leaves the preview bound and laid out, so again can show the live
                    // feed without restarting the camera.
                    preview.visibility = View.INVISIBLE
                    msg.text = "רואים את כל הפנים? בלי כובע ומשקפיים?"
                    barShoot.visibility = View.GONE
                    barUse.visibility = View.VISIBLE
                }
                // On failure the screen stays in shoot mode, so the user can simply tap the
                // shutter again.
                override fun onError(e: ImageCaptureException) {
                    Toast.makeText(this@SelfieActivity, "הצילום נכשל, נסו שוב", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Discards the shot: it deletes the cache file and clears file so the use button cannot return
     * it. It then restores the live preview and shoot bar while the camera stays bound.
     */
    private fun again() {
        file?.delete(); file = null
        still.visibility = View.GONE
        preview.visibility = View.VISIBLE
        msg.text = "מכניסים את הפנים לתוך המסגרת"
        barShoot.visibility = View.VISIBLE
        barUse.visibility = View.GONE
    }
}
