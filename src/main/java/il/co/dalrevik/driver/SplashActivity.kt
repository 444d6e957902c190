package il.co.dalrevik.driver

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs
import kotlin.math.cos

/**
 * Intro (animated logo slide-in) → looping 3D coin flip → finalize (FCM + hello) → navigate.
 * The launch waits on introDone + min-show, so the intro always runs in full; the flip stops
 * on the front face (0°).
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var logo: ImageView
    private lateinit var shadow: View
    private var spin: ValueAnimator? = null

    /** Completes when the intro animation has finished → the 3D loop may start. */
    private val introDone = CompletableDeferred<Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install the compat SplashScreen BEFORE super.onCreate (required ordering).
        installSplashScreen()
        super.onCreate(savedInstanceState)
        Edge.setup(this)
        setContentView(R.layout.activity_splash)
        // Apply system-bar insets to the root view.
        Edge.pad(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

        logo = findViewById(R.id.logo)
        shadow = findViewById(R.id.shadow)
        // Strong perspective so the rotationY coin flip reads true.
        logo.cameraDistance = 9000f * resources.displayMetrics.density

        playIntro()
        // Finalize, then wait for intro + min-show before navigating.
        lifecycleScope.launch {
            val start = System.currentTimeMillis()
            prepare()                      // FCM token + device hello (has its own timeouts)
            introDone.await()              // first flip waits for its full intro
            // Elapsed time is counted from before prepare, so the intro and finalize both count
            // toward MIN_SHOW_MS. For example, 2000 ms elapsed leaves a 600 ms wait.
            val remain = MIN_SHOW_MS - (System.currentTimeMillis() - start)
            if (remain > 0) delay(remain)  // branding beat only if finalize was too fast
            stopSpinThen { go() }          // settle on front face, then open the app
        }
    }

    private fun playIntro() {
        val brand = findViewById<TextView>(R.id.brand)
        val slogan = findViewById<TextView>(R.id.slogan)
        val rule = findViewById<View>(R.id.sloganBar)
        val status = findViewById<TextView>(R.id.status)

        // initial states
        logo.scaleX = 0.4f; logo.scaleY = 0.4f; logo.translationY = -40f
        brand.translationY = 30f; slogan.translationY = 30f

        // 1) logo slides in from the top, springs in, shadow grows
        val logoIn = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.4f, 1f),
                ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.4f, 1f),
                ObjectAnimator.ofFloat(logo, View.TRANSLATION_Y, -40f, 0f),
                ObjectAnimator.ofFloat(shadow, View.ALPHA, 0f, 1f),
            )
            duration = 650
            interpolator = OvershootInterpolator(1.6f)
        }
        // 2) brand + slogan + a rule draw-in fade up
        val textIn = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(brand, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(brand, View.TRANSLATION_Y, 30f, 0f),
                ObjectAnimator.ofFloat(slogan, View.ALPHA, 0f, 1f).apply { duration = 520 },
                ObjectAnimator.ofFloat(slogan, View.TRANSLATION_Y, 30f, 0f).apply { duration = 520 },
                ObjectAnimator.ofFloat(rule, View.SCALE_X, 0f, 1f).apply { startDelay = 250 },
            )
            duration = 450
            interpolator = DecelerateInterpolator()
        }
        AnimatorSet().apply {
            playSequentially(logoIn, textIn)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    status.animate().alpha(1f).setDuration(300).start()
                    // brief settle, then start the spin loop (not once the screen is destroyed, as
                    // nothing would cancel it) and unblock finalize
                    logo.postDelayed({ if (!isDestroyed) startSpin(); introDone.complete(Unit) }, 450)
                }
            })
            start()
        }
    }

    /** Continuous 360° coin flip; the shadow width follows |cos| of the angle. */
    private fun startSpin() {
        spin = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1300
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                val r = it.animatedValue as Float
                logo.rotationY = r
                val edge = abs(cos(Math.toRadians(r.toDouble()))).toFloat()  // 1 front … 0 edge … 1 back
                // At 45°, edge ≈ 0.707, which gives w ≈ 0.87.
                val w = 0.55f + 0.45f * edge                                 // 0.55 … 1.0
                shadow.scaleX = w
            }
            start()
        }
    }

    /**
     * Never cut the spin: continue from the current angle to the next front face (360° = 0°),
     * then run [next]. If no spin is running, [next] runs right away.
     */
    private fun stopSpinThen(next: () -> Unit) {
        val s = spin
        if (s == null || !s.isRunning) { next(); return }
        // Kotlin's % keeps the sign of the dividend, so adding 360 and taking % again maps any
        // angle into [0, 360), e.g. -90 becomes 270.
        val r0 = ((logo.rotationY % 360f) + 360f) % 360f
        // The loop must stop first so that only the settle animator writes rotationY.
        s.cancel()
        // At 700 ms per full turn, the time is proportional to the angle left, e.g. r0 = 90 gives
        // 270/360 × 700 = 525 ms. The 120 ms floor keeps a short visible finish when the angle is
        // near 360, e.g. r0 = 350 gives 19 ms, raised to 120.
        val dur = ((360f - r0) / 360f * 700).toLong().coerceAtLeast(120)  // continue to the next face
        ValueAnimator.ofFloat(r0, 360f).apply {
            duration = dur
            interpolator = LinearInterpolator()
            addUpdateListener {
                val r = it.animatedValue as Float
                logo.rotationY = r
                shadow.scaleX = 1f
            }
            addListener(object : AnimatorListenerAdapter() {
                // 360° looks the same as 0°. Resetting leaves the logo at its plain front state
                // before navigating.
                override fun onAnimationEnd(a: Animator) { logo.rotationY = 0f; next() }
            })
            start()
        }
    }

    /** Mint/refresh the FCM token and announce this install — bounded so the app never blocks. */
    private suspend fun prepare() {
        val prefs = Prefs(this)
        prefs.installId
        // On timeout or any exception, fcmToken keeps its previous value and the splash carries
        // on.
        withTimeoutOrNull(3000L) {
            try {
                prefs.fcmToken = FirebaseMessaging.getInstance().token.await()
            } catch (_: Exception) {
            }
        }
        // The hello is sent only for a logged-in install.
        if (!prefs.loggedIn) return
        withTimeoutOrNull(5000L) { DeviceSync.hello(applicationContext) }
    }

    private fun go() {
        val prefs = Prefs(this)
        val dest = when {
            !prefs.loggedIn -> LoginActivity::class.java
            // A logged-in user who has not finished the permissions intro, or fails the
            // required-device check, goes to PermissionsActivity first.
            !prefs.permsIntroDone || !DeviceInfo.requiredOk(this) -> PermissionsActivity::class.java
            else -> MainActivity::class.java
        }
        startActivity(Intent(this, dest))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // Finishing removes the splash from the back stack, so Back never returns to it.
        finish()
    }

    /**
     * The spin repeats forever and would keep updating views after destroy unless cancelled here.
     */
    override fun onDestroy() { spin?.cancel(); super.onDestroy() }

    companion object {
        private const val MIN_SHOW_MS = 2600L
    }
}
