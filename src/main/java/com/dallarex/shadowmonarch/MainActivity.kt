/*
 * Runs the app's opening screen: initializeViews looks up the views and hides them, then
 * startAnimationSequence queues timed reveals on one main-thread Handler, and the Get Started
 * button opens LoginActivity after a 200 ms delay. Background music goes through soundManager, and
 * its isMusicOn value sets the sound button's icon. The same Handler also runs the repeating quote
 * cycle and the delayed update check, so onDestroy clears all of its callbacks and cancels both
 * stored animators. initializeViews must run before startAnimationSequence and before the click
 * listeners, because they read the lateinit fields it fills.
 */
package com.dallarex.shadowmonarch

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var scanningLine: View
    private lateinit var scannerOverlay: View
    private lateinit var progressBar: ProgressBar
    private lateinit var statusText: TextView
    private lateinit var titleText: TextView
    private lateinit var subtitleText: TextView
    private lateinit var motivationalQuote: TextView
    private lateinit var getStartedButton: Button
    private lateinit var profileImage: ImageView
    private lateinit var imageContainer: View
    private lateinit var soundManager: SoundManager

    /**
     * Copies soundManager.isMusicOn and is re-read after every toggle, so the icon follows the
     * manager rather than this default.
     */
    private var isSoundOn = true

    /**
     * Bound to the main looper so posted lambdas can touch views, and a single
     * removeCallbacksAndMessages call in onDestroy drops every pending step.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shown in turn by cycleMotivationalQuotes, which wraps the index with a modulo, so entries
     * can be added without other changes.
     */
    private val motivationalQuotes = arrayOf(
        "SYSTEM CHOSE YOU",
        "BREAK YOUR LIMITS",
        "BECOME THE SOVEREIGN OF SHADOWS"
    )
    /**
     * The index is advanced before each display, so with three quotes the cycle shows 1, 2, 0, 1
     * and so on.
     */
    private var currentQuoteIndex = 0
    /**
     * Kept so onPause, onResume and onDestroy can reach the infinite scan animation; it stays null
     * until the scanner starts at 1200 ms.
     */
    private var scanLineAnimator: ObjectAnimator? = null
    private var progressAnimator: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize Firebase first
        FirebaseInitializer.initialize(applicationContext)

        soundManager = SoundManager.getInstance(this)
        setContentView(R.layout.activity_main)

        soundManager.playMusic()
        // Only schedules the check, which runs 2000 ms later on the handler.
        checkForAppUpdates()
        initializeViews()
        startAnimationSequence()

        val soundButton: ImageButton = findViewById(R.id.btn_sound)
        // The initial icon comes from the manager's stored state, not from the field's default of
        // true.
        isSoundOn = soundManager.isMusicOn

        if (!isSoundOn) {
            soundButton.setImageResource(R.drawable.ic_sound_muted)
        } else {
            soundButton.setImageResource(R.drawable.ic_sound)
        }

        soundButton.setOnClickListener {
            val animation = AnimationUtils.loadAnimation(this, R.anim.button_click)
            soundButton.startAnimation(animation)

            // The state is read back from the manager after toggling instead of flipping isSoundOn
            // here, so the field and the manager cannot drift apart.
            soundManager.toggleMusic()
            isSoundOn = soundManager.isMusicOn

            if (!isSoundOn) {
                soundButton.setImageResource(R.drawable.ic_sound_muted)
            } else {
                soundButton.setImageResource(R.drawable.ic_sound)
            }
        }

        getStartedButton.setOnClickListener {
            val animation = AnimationUtils.loadAnimation(this, R.anim.button_click)
            getStartedButton.startAnimation(animation)

            // The 200 ms delay lets the click animation play before the screen transition starts.
            handler.postDelayed({
                startActivity(Intent(this, LoginActivity::class.java))
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }, 200)
        }
    }

    private fun initializeViews() {
        scanningLine = findViewById(R.id.scanning_line)
        scannerOverlay = findViewById(R.id.scanner_overlay)
        progressBar = findViewById(R.id.progress_bar)
        profileImage = findViewById(R.id.profile_image)
        titleText = findViewById(R.id.title)
        subtitleText = findViewById(R.id.subtitle)
        motivationalQuote = findViewById(R.id.motivational_quote)
        statusText = findViewById(R.id.tv_status)
        getStartedButton = findViewById(R.id.btn_get_started)
        imageContainer = findViewById(R.id.image_container)

        // Every animated view starts at alpha 0, so each fade runs from fully hidden, and the scan
        // line starts at the top.
        scanningLine.translationY = 0f
        scanningLine.alpha = 0f
        progressBar.progress = 0
        titleText.alpha = 0f
        subtitleText.alpha = 0f
        motivationalQuote.alpha = 0f
        getStartedButton.alpha = 0f
        imageContainer.alpha = 0f
    }

    /**
     * All delays count from the same moment: progress at 300 ms, title 500, subtitle 800, quote
     * 1000, image and scanner 1200, button 1600, status 2000, pulse 2200. So the order of these
     * calls does not matter.
     */
    private fun startAnimationSequence() {
        handler.postDelayed({ startProgressBarAnimation() }, 300)
        handler.postDelayed({
            val typingAnimation = AnimationUtils.loadAnimation(this, R.anim.typing_text)
            statusText.startAnimation(typingAnimation)
            statusText.text = "READY"
        }, 2000)
        handler.postDelayed({
            fadeInWithScale(titleText)
        }, 500)
        handler.postDelayed({
            fadeInWithSlideUp(subtitleText)
        }, 800)
        handler.postDelayed({ startMotivationalQuotesAnimation() }, 1000)
        handler.postDelayed({
            fadeInView(imageContainer, 800)
            startScannerAnimation()
        }, 1200)
        handler.postDelayed({
            fadeInWithSlideUp(getStartedButton)
        }, 1600)
        handler.postDelayed({
            val pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_pulse)
            // The slide-up started at 1600 ms lasts 600 ms, so the pulse begins just as it ends.
            getStartedButton.startAnimation(pulseAnimation)
        }, 2200)
    }

    private fun startProgressBarAnimation() {
        // Fills 0 to 100 with easing over 2000 ms, so it runs from 300 ms to 2300 ms after
        // creation.
        val animator = ValueAnimator.ofInt(0, 100)
        animator.duration = 2000
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addUpdateListener { animation ->
            val progress = animation.animatedValue as Int
            progressBar.progress = progress
        }
        animator.start()
        progressAnimator = animator
    }

    private fun startScannerAnimation() {
        val rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_slow)
        scannerOverlay.startAnimation(rotateAnimation)
        scanningLine.alpha = 1f
        // The height is read when the scanner starts. Example: a 300 px container and a 4 px line
        // give a sweep from 0 to 296, so the line's bottom edge stops at the container's bottom.
        val containerHeight = imageContainer.height.toFloat()
        val animator = ObjectAnimator.ofFloat(
            scanningLine,
            "translationY",
            0f,
            containerHeight - scanningLine.height
        )
        animator.duration = 2000
        // With REVERSE, the line goes down in 2000 ms and back up in 2000 ms, repeating until it
        // is cancelled in onDestroy.
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.repeatMode = ObjectAnimator.REVERSE
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.start()
        scanLineAnimator = animator
    }

    private fun fadeInView(view: View, duration: Long) {
        // Resetting alpha and visibility here makes the fade work whether the view was hidden by
        // alpha or by visibility.
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate()
            .alpha(1f)
            .setDuration(duration)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    private fun fadeInWithScale(view: View) {
        view.alpha = 0f
        view.scaleX = 0.8f
        view.scaleY = 0.8f
        view.visibility = View.VISIBLE
        view.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(800)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    private fun fadeInWithSlideUp(view: View) {
        view.alpha = 0f
        // Starts 50 px below its resting place and slides up while fading in.
        view.translationY = 50f
        view.visibility = View.VISIBLE
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(600)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    private fun startMotivationalQuotesAnimation() {
        fadeInWithScale(motivationalQuote)
        // The first quote fades in over 800 ms, and the first swap is queued 3000 ms later.
        handler.postDelayed({ cycleMotivationalQuotes() }, 3000)
    }

    /**
     * Each round fades out for 500 ms, then the end action advances the index, sets the text,
     * fades in for 800 ms and queues the next round 3000 ms later. End actions are therefore about
     * 3500 ms apart.
     */
    private fun cycleMotivationalQuotes() {
        motivationalQuote.animate()
            .alpha(0f)
            .setDuration(500)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                currentQuoteIndex = (currentQuoteIndex + 1) % motivationalQuotes.size
                motivationalQuote.text = motivationalQuotes[currentQuoteIndex]
                fadeInWithScale(motivationalQuote)
                handler.postDelayed({ cycleMotivationalQuotes() }, 3000)
            }
            .start()
    }

    private fun checkForAppUpdates() {
        try {
            handler.postDelayed({
                AppUpdateManager.getInstance().checkForUpdates(this)
                Log.d("MainActivity", "Checking for app updates...")
            }, 2000)
        } catch (e: Exception) {
            Log.e("MainActivity", "Error checking for updates", e)
        }
    }

    private fun testUpdateDialog() {
        handler.postDelayed({
            Log.d("MainActivity", "Testing update dialog")
            AppUpdateManager.getInstance().forceShowUpdateDialog(this)
        }, 5000)
    }

    override fun onPause() {
        super.onPause()
        soundManager.pauseMusic()
        // Only the scan line and the music are paused here; onResume resumes both.
        scanLineAnimator?.pause()
    }

    override fun onResume() {
        super.onResume()
        soundManager.resumeMusic()
        scanLineAnimator?.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        soundManager.release()
        scanLineAnimator?.cancel()
        progressAnimator?.cancel()
        // Drops every pending post, including the quote loop and a delayed LoginActivity start
        // that has not yet run.
        handler.removeCallbacksAndMessages(null)
    }
}
