/*
 * Plays a timed boot-style splash sequence, then routes the user according to their login and ban
 * state. onCreate loads the layout, asks the update manager to check for updates, and hides the
 * views. It then schedules staged fades, a progress bar and scan line that sweep across the status
 * bar, and a typing effect, all on one main-thread Handler. After 4000 ms it asks FirebaseManager
 * whether a user is logged in and, if so, whether they are banned, and opens HomeActivity or
 * MainActivity. onDestroy cancels the animators and clears every pending post on that Handler, so
 * no scheduled step runs after the activity is gone.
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
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    private lateinit var firebaseManager: FirebaseManager
    private lateinit var scanningLine: View
    private lateinit var progressBar: View
    private lateinit var scannerOverlay: View
    private lateinit var logoFrame: View
    private lateinit var systemStatusLabel: TextView
    private lateinit var bootStatusLabel: TextView
    private lateinit var loadingText: TextView
    private lateinit var titleText: TextView
    private lateinit var subtitleText: TextView
    private lateinit var footerText: TextView
    private lateinit var logoContainer: FrameLayout
    private lateinit var loadingContainer: FrameLayout
    private lateinit var footerContainer: View
    
    /**
     * Animators are created only when their phase starts, so they stay null until then; onDestroy
     * cancels whichever exist.
     */
    private var progressAnimator: ValueAnimator? = null
    private var scanLineAnimator: ObjectAnimator? = null
    private var typingAnimator: ValueAnimator? = null
    /**
     * Every delayed step goes through this one Handler, so a single removeCallbacksAndMessages
     * call in onDestroy can drop them all.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Typing state lives in fields so the update listener can compare each frame against the last
     * character count it wrote.
     */
    private var currentTypingText = ""
    private var targetTypingText = ""
    private var typingPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initializeViews, and views must be bound before
        // startAnimationSequence, because both touch lateinit fields.
        setContentView(R.layout.activity_splash)
        
        // Initialize Firebase
        firebaseManager = FirebaseManager.getInstance(applicationContext)
        
        // Check for app updates
        checkForAppUpdates()
        
        // Initialize views
        initializeViews()
        
        // Start enhanced animation sequence
        startAnimationSequence()
        
        // Navigate after animation completes
        handler.postDelayed({
            // Navigation is timed separately from the animations and fires 4000 ms after onCreate
            // whether or not they have finished.
            checkUserLoginStatus()
        }, 4000)
    }
    
    private fun checkForAppUpdates() {
        // Any exception from the update check is logged and swallowed, so the splash continues
        // regardless.
        try {
            val updateManager = AppUpdateManager.getInstance()
            updateManager.checkForUpdates(this)
            Log.d("SplashActivity", "Checking for app updates...")
        } catch (e: Exception) {
            Log.e("SplashActivity", "Error checking for updates", e)
        }
    }
    
    private fun initializeViews() {
        scanningLine = findViewById(R.id.scanning_line)
        progressBar = findViewById(R.id.progress_bar)
        scannerOverlay = findViewById(R.id.scanner_overlay)
        logoFrame = findViewById(R.id.logo_frame)
        
        systemStatusLabel = findViewById(R.id.tv_system_label)
        bootStatusLabel = findViewById(R.id.tv_boot_status)
        loadingText = findViewById(R.id.tv_loading)
        
        titleText = findViewById(R.id.tv_title)
        subtitleText = findViewById(R.id.tv_subtitle)
        footerText = findViewById(R.id.tv_footer)
        
        logoContainer = findViewById(R.id.logo_container)
        loadingContainer = findViewById(R.id.loading_container)
        footerContainer = findViewById(R.id.footer_container)
        
        // Initialize states
        progressBar.layoutParams.width = 0
        progressBar.requestLayout()
        
        scanningLine.translationX = 0f
        scanningLine.alpha = 0f
        
        // Initialize visibility states before animation
        logoContainer.alpha = 0f
        // Only alpha is zeroed here; the fade helpers set VISIBLE themselves, so these views keep
        // their layout space while hidden.
        titleText.alpha = 0f
        subtitleText.alpha = 0f
        loadingContainer.alpha = 0f
        footerContainer.alpha = 0f
        systemStatusLabel.alpha = 0f
        bootStatusLabel.alpha = 0f
    }
    
    /**
     * Delays count from this call: 300 ms system label, 600 boot label and progress, 1000 logo and
     * scanner, 1800 title, 2000 pulse, 2200 subtitle, 2600 loading text, 3000 footer.
     */
    private fun startAnimationSequence() {
        // Phase 1: Show system status labels
        handler.postDelayed({
            fadeInView(systemStatusLabel, 300)
        }, 300)
        
        handler.postDelayed({
            fadeInView(bootStatusLabel, 300)
            // Start progress bar animation with system labels
            startProgressBarAnimation()
        }, 600)
        
        // Phase 2: Logo and scanner animation
        handler.postDelayed({
            fadeInWithScale(logoContainer)
            startScannerAnimation()
        }, 1000)
        
        // Phase 3: Title and subtitle animations
        handler.postDelayed({
            fadeInWithSlideDown(titleText)
        }, 1800)
        
        handler.postDelayed({
            fadeInWithSlideUp(subtitleText)
        }, 2200)
        
        // Phase 4: Loading text with typing effect
        handler.postDelayed({
            fadeInView(loadingContainer, 500)
            startTypingAnimation("SYSTEM INITIALIZING...")
        }, 2600)
        
        // Phase 5: Footer
        handler.postDelayed({
            fadeInView(footerContainer, 500)
        }, 3000)
        
        // Phase 6: Logo frame pulse effect
        handler.postDelayed({
            applyPulseAnimation(logoFrame)
        }, 2000)
    }
    
    private fun startProgressBarAnimation() {
        // The width is read when this runs at 600 ms; if the status bar has not been measured yet
        // it is 0, and the bar never grows.
        val containerWidth = findViewById<View>(R.id.system_status_bar).width
        
        progressAnimator = ValueAnimator.ofInt(0, containerWidth).apply {
            duration = 3500
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val value = animation.animatedValue as Int
                progressBar.layoutParams.width = value
                progressBar.requestLayout()
                
                // Show scanning line when progress starts
                if (scanningLine.alpha == 0f && value > 0) {
                    scanningLine.alpha = 1f
                }
            }
        }
        progressAnimator?.start()
        
        // Move scanning line with progress bar
        scanLineAnimator = ObjectAnimator.ofFloat(
            scanningLine, 
            "translationX",
            0f, 
            containerWidth.toFloat() - scanningLine.width
        ).apply {
            // The line travels to the container width minus its own width, so it ends flush with
            // the right edge. For example, 600 px minus 4 px gives 596. It matches the bar's
            // duration and interpolator so the two move in step.
            duration = 3500
            interpolator = AccelerateDecelerateInterpolator()
        }
        scanLineAnimator?.start()
    }
    
    private fun startScannerAnimation() {
        // Rotate scanner overlay
        val rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_scan)
        scannerOverlay.startAnimation(rotateAnimation)
    }
    
    private fun startTypingAnimation(text: String) {
        // Resetting the position to 0 makes the first frame (value 0) write nothing, and lets a
        // repeated call restart the typing cleanly.
        targetTypingText = text
        currentTypingText = ""
        typingPosition = 0
        
        // The animated value is the number of characters shown. For "SYSTEM INITIALIZING..." that
        // runs 0 to 22 over 1500 ms, eased at both ends.
        typingAnimator = ValueAnimator.ofInt(0, text.length).apply {
            duration = 1500
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val value = animation.animatedValue as Int
                // Frames can repeat or skip integers, so text is written only when the count
                // rises; a skip from 3 to 5 reveals two characters at once.
                if (value > typingPosition) {
                    typingPosition = value
                    currentTypingText = targetTypingText.substring(0, value)
                    loadingText.text = currentTypingText
                }
            }
        }
        typingAnimator?.start()
    }
    
    private fun fadeInView(view: View, duration: Long) {
        // Alpha is reset before animating, so a view that was already visible still fades in from
        // nothing.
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
        // The view grows from 80% to full size while fading in over 800 ms.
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
    
    private fun fadeInWithSlideDown(view: View) {
        view.run {
            alpha = 0f
            // Starting 50 px above its layout position, the view slides down into place as it
            // fades in.
            translationY = -50f
            visibility = View.VISIBLE
        }
        
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(600)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }
    
    private fun fadeInWithSlideUp(view: View) {
        view.run {
            alpha = 0f
            // Mirrors the slide-down helper but starts 50 px below, so the subtitle rises while
            // the title drops.
            translationY = 50f
            visibility = View.VISIBLE
        }
        
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(600)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }
    
    private fun applyPulseAnimation(view: View) {
        val pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse_glow)
        view.startAnimation(pulseAnimation)
    }
    
    /**
     * Logged-out users go straight to MainActivity. Logged-in users wait for the asynchronous ban
     * check before leaving the splash.
     */
    private fun checkUserLoginStatus() {
        // Check if user is logged in
        if (firebaseManager.isUserLoggedIn()) {
            // Check if user is banned
            firebaseManager.isUserBanned { isBanned ->
                if (isBanned) {
                    // User is banned, log them out
                    firebaseManager.logoutUser()
                    // The callback's thread is not fixed here; runOnUiThread makes sure the Toast
                    // and navigation run on the main thread. The user is logged out before
                    // MainActivity opens.
                    runOnUiThread {
                        Toast.makeText(this, "Your account has been banned for violating our terms of service.", Toast.LENGTH_LONG).show()
                        navigateToMain()
                    }
                } else {
                    // User is not banned, proceed to home
                    runOnUiThread {
                        navigateToHome()
                    }
                }
            }
        } else {
            // User is not logged in, go to main activity
            navigateToMain()
        }
    }
    
    private fun navigateToHome() {
        startActivity(Intent(this, HomeActivity::class.java))
        // finish removes the splash from the back stack, so pressing Back does not return to it;
        // the transition override then applies a fade instead of the default animation.
        finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
    
    private fun navigateToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops listeners that would otherwise keep resizing views and setting text on
        // a destroyed activity.
        progressAnimator?.cancel()
        scanLineAnimator?.cancel()
        typingAnimator?.cancel()
        // Passing null removes every pending post, including the 4000 ms navigation, so leaving
        // early never launches another activity.
        handler.removeCallbacksAndMessages(null)
    }
}
