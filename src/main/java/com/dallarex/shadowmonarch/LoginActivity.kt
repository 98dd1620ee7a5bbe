/*
 * Runs a sign-in screen with a login form and a registration form, switches between them with fade
 * animations, and sends credentials to FirebaseManager. onCreate sets up the views, the password
 * toggles and the click handlers, and then startAnimationSequence reveals the screen step by step
 * through the shared main-thread handler. Login and registration disable their button while the
 * manager call is pending and report the result in statusText, which a later delayed post sets
 * back to an idle message. Registration first passes local checks, then a confirmation dialog
 * whose exit animation sends the actual request. onDestroy clears all pending posts on the
 * handler, and onPause and onResume pause and resume music through SoundManager.
 */
package com.dallarex.shadowmonarch

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Patterns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class LoginActivity : AppCompatActivity() {
    /**
     * Set in onCreate through getInstance with the application context; every login and
     * registration request goes through it.
     */
    private lateinit var firebaseManager: FirebaseManager
    private lateinit var titleText: TextView
    private lateinit var subtitleText: TextView
    private lateinit var toggleLogin: TextView
    private lateinit var toggleRegister: TextView
    private lateinit var loginForm: LinearLayout
    private lateinit var registerForm: LinearLayout
    private lateinit var btnLogin: Button
    lateinit var btnRegister: Button
    /**
     * Shared status line that login, registration and the delayed reset posts all overwrite, so
     * the last write wins.
     */
    lateinit var statusText: TextView
    private lateinit var soundManager: SoundManager

    /**
     * Both flags start false, which matches the masked password state, and each flips on every tap
     * on its own field's end drawable, so the two fields toggle independently.
     */
    private var registerPasswordVisible = false
    private var loginPasswordVisible = false
    /**
     * Bound to the main looper so delayed runnables can touch views, and all delayed work is
     * posted here so onDestroy can cancel it in one call.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_login)

        firebaseManager = FirebaseManager.getInstance(applicationContext)
        soundManager = SoundManager.getInstance(applicationContext)

        // Edge-to-edge lets content draw under the system bars, so the root is padded by their
        // insets; the insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Order matters: initializeViews must assign the lateinit views before the toggles and the
        // animation sequence use them, and it sets the zero alpha that the sequence later raises.
        initializeViews()
        setupPasswordVisibilityToggles()
        startAnimationSequence()

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            finish()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        toggleLogin.setOnClickListener { showLoginForm() }
        toggleRegister.setOnClickListener { showRegisterForm() }

        btnLogin.setOnClickListener {
            // Both values are trimmed, so whitespace-only input counts as empty below and the
            // password is sent without surrounding spaces.
            val username = findViewById<EditText>(R.id.et_username).text.toString().trim()
            val password = findViewById<EditText>(R.id.et_password).text.toString().trim()

            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Please enter all credentials", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disabling the button stops a second submit while the request is pending; the
            // callback turns it back on before checking the outcome.
            btnLogin.isEnabled = false
            btnLogin.text = "LOGGING IN..."
            statusText.text = "AUTHENTICATING"

            firebaseManager.loginUser(username, password, this) { success, message ->
                btnLogin.isEnabled = true
                btnLogin.text = "ACCESS SYSTEM"

                if (success) {
                    btnLogin.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_success))
                    statusText.text = "ACCESS GRANTED"
                    // The 700 ms delay gives the button_success animation time to show before
                    // HomeActivity starts and this screen finishes.
                    handler.postDelayed({
                        startActivity(Intent(this, HomeActivity::class.java))
                        finish()
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }, 700)
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    statusText.text = "ACCESS DENIED"
                    // After 2000 ms the status goes back to the idle text, unless something else
                    // has written to it in the meantime.
                    handler.postDelayed({ statusText.text = "AWAITING CREDENTIALS" }, 2000)
                }
            }
        }

        btnRegister.setOnClickListener {
            val email = findViewById<EditText>(R.id.et_email).text.toString().trim()
            val username = findViewById<EditText>(R.id.et_reg_username).text.toString().trim()
            val password = findViewById<EditText>(R.id.et_reg_password).text.toString().trim()

            when {
                email.isEmpty() || username.isEmpty() || password.isEmpty() -> {
                    Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
                }
                !isValidEmail(email) -> {
                    Toast.makeText(this, "Please enter a valid email", Toast.LENGTH_SHORT).show()
                }
                // Length is counted after trimming, so "  abc12  " counts as 5 characters and is
                // rejected.
                password.length < 6 -> {
                    Toast.makeText(this, "Password must be at least 6 characters", Toast.LENGTH_SHORT).show()
                }
                else -> showRegistrationWarningDialog(email, username, password)
            }
        }
    }

    /**
     * Hides everything that startAnimationSequence reveals later, using INVISIBLE rather than GONE
     * so the layout keeps its space and the forms do not shift as they appear.
     */
    private fun initializeViews() {
        titleText = findViewById(R.id.title_text)
        subtitleText = findViewById(R.id.subtitle_text)
        statusText = findViewById(R.id.tv_status)
        toggleLogin = findViewById(R.id.toggle_login)
        toggleRegister = findViewById(R.id.toggle_register)
        loginForm = findViewById(R.id.login_form)
        registerForm = findViewById(R.id.register_form)
        btnLogin = findViewById(R.id.btn_login_confirm)
        btnRegister = findViewById(R.id.btn_register_confirm)
        findViewById<TextView>(R.id.tv_reset_password).setOnClickListener { showResetPasswordDialog() }

        titleText.alpha = 0f
        subtitleText.alpha = 0f
        toggleLogin.alpha = 0f
        toggleRegister.alpha = 0f
        // showLoginForm and showRegisterForm decide their branch from this visibility, so both
        // forms must start INVISIBLE for the first switch to skip the fade-out.
        loginForm.visibility = View.INVISIBLE
        loginForm.alpha = 0f
        registerForm.visibility = View.INVISIBLE
        registerForm.alpha = 0f
    }

    // A tap released over the end drawable toggles password visibility.
    private fun setupPasswordVisibilityToggles() {
        val passwordInput = findViewById<EditText>(R.id.et_password)
        val registerPasswordInput = findViewById<EditText>(R.id.et_reg_password)

        // The end drawable is compoundDrawables[2]; only ACTION_UP inside it is consumed (returns
        // true), and every other event returns false so normal typing and cursor placement still
        // work.
        passwordInput.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP &&
                event.rawX >= (passwordInput.right - passwordInput.compoundDrawables[2].bounds.width())) {
                loginPasswordVisible = !loginPasswordVisible
                passwordInput.inputType = if (loginPasswordVisible)
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                else
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                // Changing inputType can move the cursor, so it is put back at the end of the
                // text.
                passwordInput.setSelection(passwordInput.text.length)
                return@setOnTouchListener true
            }
            false
        }

        // Same hit test and toggle as the login field, but it flips its own flag so each field
        // keeps its own shown or hidden state.
        registerPasswordInput.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP &&
                event.rawX >= (registerPasswordInput.right - registerPasswordInput.compoundDrawables[2].bounds.width())) {
                registerPasswordVisible = !registerPasswordVisible
                registerPasswordInput.inputType = if (registerPasswordVisible)
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                else
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                registerPasswordInput.setSelection(registerPasswordInput.text.length)
                return@setOnTouchListener true
            }
            false
        }
    }

    /**
     * Staggered schedule: title at 300 ms, subtitle at 500 ms, toggles at 700 ms, then the
     * registration form at 900 ms, so registration is the form shown first.
     */
    private fun startAnimationSequence() {
        handler.postDelayed({
            val titleAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_fade_in)
            titleText.startAnimation(titleAnimation)
            // The alpha must be raised to 1 because the view's own alpha of 0 from initializeViews
            // would keep it hidden during and after the animation.
            titleText.alpha = 1f
        }, 300)

        handler.postDelayed({
            val subtitleAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_fade_in)
            subtitleText.startAnimation(subtitleAnimation)
            subtitleText.alpha = 1f
        }, 500)

        handler.postDelayed({
            val toggleAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_fade_in)
            // Both toggles share one Animation instance, so they slide in together.
            toggleLogin.startAnimation(toggleAnimation)
            toggleRegister.startAnimation(toggleAnimation)
            toggleLogin.alpha = 1f
            toggleRegister.alpha = 1f
        }, 700)

        // The login form is still INVISIBLE at this point, so showRegisterForm takes its direct
        // fade-in branch.
        handler.postDelayed({ showRegisterForm() }, 900)
    }

    /**
     * Highlights the login toggle and dims the register toggle, then shows the login form either
     * after fading out a visible registration form or right away.
     */
    private fun showLoginForm() {
        toggleLogin.setBackgroundResource(R.drawable.solo_leveling_toggle_selected)
        toggleLogin.setTextColor(parseColor("#4DFFFF"))
        toggleRegister.background = null
        toggleRegister.setTextColor(parseColor("#B2DFEE"))

        // The branch checks only the registration form, so calling this while login is already
        // showing replays its fade-in through the else branch.
        if (registerForm.visibility == View.VISIBLE) {
            val fadeOut = AnimationUtils.loadAnimation(this, R.anim.form_transition_out)
            registerForm.startAnimation(fadeOut)
            fadeOut.setAnimationListener(object : AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    // The forms are swapped only when the fade-out ends, so both forms are never
                    // visible at the same moment.
                    registerForm.visibility = View.INVISIBLE
                    loginForm.visibility = View.VISIBLE
                    loginForm.alpha = 1f
                    val fadeIn = AnimationUtils.loadAnimation(this@LoginActivity, R.anim.form_transition_in)
                    loginForm.startAnimation(fadeIn)
                }
                override fun onAnimationRepeat(animation: Animation?) {}
            })
        } else {
            loginForm.visibility = View.VISIBLE
            loginForm.alpha = 1f
            loginForm.startAnimation(AnimationUtils.loadAnimation(this, R.anim.form_transition_in))
        }
    }

    /**
     * Mirror of showLoginForm with the two forms and toggles reversed.
     */
    private fun showRegisterForm() {
        toggleRegister.setBackgroundResource(R.drawable.solo_leveling_toggle_selected)
        toggleRegister.setTextColor(parseColor("#4DFFFF"))
        toggleLogin.background = null
        toggleLogin.setTextColor(parseColor("#B2DFEE"))

        if (loginForm.visibility == View.VISIBLE) {
            val fadeOut = AnimationUtils.loadAnimation(this, R.anim.form_transition_out)
            loginForm.startAnimation(fadeOut)
            fadeOut.setAnimationListener(object : AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    loginForm.visibility = View.INVISIBLE
                    registerForm.visibility = View.VISIBLE
                    registerForm.alpha = 1f
                    val fadeIn = AnimationUtils.loadAnimation(this@LoginActivity, R.anim.form_transition_in)
                    registerForm.startAnimation(fadeIn)
                }
                override fun onAnimationRepeat(animation: Animation?) {}
            })
        } else {
            registerForm.visibility = View.VISIBLE
            registerForm.alpha = 1f
            registerForm.startAnimation(AnimationUtils.loadAnimation(this, R.anim.form_transition_in))
        }
    }

    private fun parseColor(colorString: String): Int = Color.parseColor(colorString)

    /**
     * Uses the platform email pattern with matches(), which needs the whole string to match, so
     * trailing text after a valid address fails.
     */
    private fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * Builds an untitled dialog with a transparent window background so the layout's own shape
     * shows, at 90% of the screen width (a 1080 px wide screen gives 972 px), and keeps the
     * credentials in closures until the user confirms.
     */
    private fun showRegistrationWarningDialog(email: String, username: String, password: String) {
        val context = this
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_register_warning)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        val btnCancel = dialog.findViewById<Button>(R.id.btn_cancel)
        val btnConfirm = dialog.findViewById<Button>(R.id.btn_confirm)
        val pulseDivider = dialog.findViewById<View>(R.id.pulse_divider)

        // The divider keeps pulsing until either button's exit animation starts and clears it.
        pulseDivider.startAnimation(AnimationUtils.loadAnimation(context, R.anim.pulse_glow_divider))
        AnimationUtils.loadAnimation(context, R.anim.dialog_enter).let {
            // dialog_root is looked up with a safe call, so if it is missing the enter animation
            // is simply skipped.
            dialog.findViewById<View>(R.id.dialog_root)?.startAnimation(it)
        }

        // Cancel plays the exit animation and dismisses the dialog only when it ends; no request
        // is made.
        btnCancel.setOnClickListener {
            val exitAnimator = AnimationUtils.loadAnimation(this, R.anim.dialog_exit)
            exitAnimator.setAnimationListener(object : AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    pulseDivider.clearAnimation()
                }
                override fun onAnimationEnd(animation: Animation?) {
                    dialog.dismiss()
                }
                override fun onAnimationRepeat(animation: Animation?) {}
            })
            dialog.findViewById<View>(R.id.dialog_root)?.startAnimation(exitAnimator)
        }

        // Confirm also waits for the exit animation to end, and only then dismisses the dialog and
        // starts registration.
        btnConfirm.setOnClickListener {
            val exitAnimator = AnimationUtils.loadAnimation(this, R.anim.dialog_exit)
            exitAnimator.setAnimationListener(object : AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    pulseDivider.clearAnimation()
                }
                override fun onAnimationEnd(animation: Animation?) {
                    dialog.dismiss()

                    // The register button is disabled until the callback returns, so it cannot be
                    // submitted twice.
                    btnRegister.isEnabled = false
                    btnRegister.text = "REGISTERING..."
                    statusText.text = "CREATING ACCOUNT"

                    // Arguments are passed as email, password, username, which differs from the
                    // order in which the fields were read.
                    firebaseManager.registerUser(email, password, username, this@LoginActivity) { success, message ->
                        btnRegister.isEnabled = true
                        btnRegister.text = "CREATE ACCOUNT"

                        if (success) {
                            btnRegister.startAnimation(AnimationUtils.loadAnimation(this@LoginActivity, R.anim.button_success))
                            statusText.text = "ACCOUNT CREATED"

                            Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()

                            // On success the login username field is filled with the email and the
                            // login password is cleared, and after 1000 ms the screen switches to
                            // the login form with an idle status.
                            findViewById<EditText>(R.id.et_username).setText(email)
                            findViewById<EditText>(R.id.et_password).setText("")

                            handler.postDelayed({
                                showLoginForm()
                                statusText.text = "AWAITING CREDENTIALS"
                            }, 1000)
                        } else {
                            Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                            statusText.text = "REGISTRATION FAILED"
                            handler.postDelayed({ statusText.text = "AWAITING CREDENTIALS" }, 2000)
                        }
                    }
                }
                override fun onAnimationRepeat(animation: Animation?) {}
            })
            dialog.findViewById<View>(R.id.dialog_root)?.startAnimation(exitAnimator)
        }

        dialog.show()
    }

    /**
     * Same dialog setup as the registration warning, with a cancel button and a button that opens
     * an external contact link.
     */
    private fun showResetPasswordDialog() {
        val context = this
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_reset_password)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        val btnCancel = dialog.findViewById<Button>(R.id.btn_cancel)
        val btnWhatsApp = dialog.findViewById<Button>(R.id.btn_whatsapp)
        val pulseDivider = dialog.findViewById<View>(R.id.pulse_divider)

        pulseDivider.startAnimation(AnimationUtils.loadAnimation(context, R.anim.pulse_glow_divider))
        AnimationUtils.loadAnimation(context, R.anim.dialog_enter).let {
            dialog.findViewById<View>(R.id.dialog_root)?.startAnimation(it)
        }

        btnCancel.setOnClickListener {
            val exitAnimator = AnimationUtils.loadAnimation(this, R.anim.dialog_exit)
            exitAnimator.setAnimationListener(object : AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    pulseDivider.clearAnimation()
                }
                override fun onAnimationEnd(animation: Animation?) {
                    dialog.dismiss()
                }
                override fun onAnimationRepeat(animation: Animation?) {}
            })
            dialog.findViewById<View>(R.id.dialog_root)?.startAnimation(exitAnimator)
        }

        btnWhatsApp.setOnClickListener {
            try {
                // Any exception from starting the ACTION_VIEW intent, such as no app able to
                // handle the link, is shown as a toast instead of crashing.
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://api.whatsapp.com/send?phone=+15550100000")
                })
            } catch (_: Exception) {
                Toast.makeText(this, "WhatsApp not installed or error opening link", Toast.LENGTH_SHORT).show()
            }
            // The dialog is dismissed right away, whether or not the link opened, without the
            // dialog_exit animation that cancel plays.
            dialog.dismiss()
        }

        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes every pending post, so delayed runnables such as the HomeActivity start or the
        // status resets do not run after destruction.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        // Music is paused whenever the screen leaves the foreground and resumed in onResume when
        // it returns.
        soundManager.pauseMusic()
    }

    override fun onResume() {
        super.onResume()
        soundManager.resumeMusic()
    }
}
