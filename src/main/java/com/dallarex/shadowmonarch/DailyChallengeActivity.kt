/*
 * Shows the user's daily challenges and keeps the list, loading spinner and empty-state text in
 * step with data fetched through FirebaseManager. A single mutable list is shared with
 * DailyChallengesAdapter: loadChallenges refills it in place and notifies the adapter, and the
 * adapter can call loadChallenges again through its callback. On creation the streak is checked
 * and challenges are loaded; a tap on refresh reloads, while a long press checks admin status
 * first and only then offers forced regeneration. Music resumes on every resume but pauses only
 * when the screen is finishing, and showSpamWarningDialog builds a warning whose wording depends
 * on the attempt count passed in.
 */
package com.dallarex.shadowmonarch

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class DailyChallengeActivity : AppCompatActivity() {
    private lateinit var firebaseManager: FirebaseManager
    private lateinit var soundManager: SoundManager
    private lateinit var challengesAdapter: DailyChallengesAdapter
    private lateinit var challengesRecyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyText: TextView
    private lateinit var levelText: TextView
    private lateinit var difficultyText: TextView
    
    /**
     * The adapter receives this same list instance, so it must be cleared and refilled in place,
     * never reassigned, or the adapter would keep showing a stale list.
     */
    private val challengesList = mutableListOf<ChallengeData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_daily_challenge)
        
        // Edge-to-edge draws content behind the system bars, so the root view is padded by their
        // insets; the insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        
        // Initialize Firebase manager
        firebaseManager = FirebaseManager.getInstance(applicationContext)
        
        // Initialize sound manager
        soundManager = SoundManager.getInstance(applicationContext)
        
        // Initialize views
        progressBar = findViewById(R.id.challenges_loading)
        emptyText = findViewById(R.id.challenges_empty_text)
        levelText = findViewById(R.id.level_text)
        difficultyText = findViewById(R.id.difficulty_text)
        challengesRecyclerView = findViewById(R.id.challenges_recycler_view)
        
        // Setup adapter
        challengesRecyclerView.layoutManager = LinearLayoutManager(this)
        // The trailing lambda is the adapter's refresh request, which simply reruns loadChallenges
        // and so goes through the same loading and visibility steps.
        challengesAdapter = DailyChallengesAdapter(challengesList, firebaseManager, this) {
            // Reload challenges when the adapter requests a refresh
            loadChallenges()
        }
        challengesRecyclerView.adapter = challengesAdapter
        
        // Check streak status when the activity loads
        firebaseManager.checkAndUpdateStreak { missedDay, streakReset ->
            if (missedDay && streakReset) {
                // User missed a day, show message
                runOnUiThread {
                    Toast.makeText(
                        this,
                        "You missed a day! -100 EXP and streak reset.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        
        // Load challenges from Firebase
        loadChallenges()
        
        // Back button click handler
        findViewById<View>(R.id.back_button).setOnClickListener {
            finish()
        }
        
        // Add refresh button click handler
        findViewById<View>(R.id.refresh_button)?.setOnClickListener {
            loadChallenges()
            Toast.makeText(this, "Refreshing challenges...", Toast.LENGTH_SHORT).show()
        }
        
        // Admin long-press to force refresh (hidden feature)
        findViewById<View>(R.id.refresh_button)?.setOnLongClickListener {
            // Check if current user is admin
            firebaseManager.isCurrentUserAdmin { isAdmin ->
                if (isAdmin) {
                    // User is admin, show confirmation dialog
                    val dialog = Dialog(this).apply {
                        requestWindowFeature(Window.FEATURE_NO_TITLE)
                        setContentView(R.layout.dialog_confirm)
                        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        
                        val confirmText = findViewById<TextView>(R.id.confirm_text)
                        confirmText.text = "This will force generate new challenges. Continue?"
                        
                        val btnCancel = findViewById<Button>(R.id.btn_cancel)
                        val btnConfirm = findViewById<Button>(R.id.btn_confirm)
                        
                        btnCancel.setOnClickListener {
                            dismiss()
                        }
                        
                        // Inside apply, this is the Dialog, so findViewById and dismiss here act
                        // on the dialog, not the activity.
                        btnConfirm.setOnClickListener {
                            // Show loading indicator
                            progressBar.visibility = View.VISIBLE
                            // The list is hidden while generating. On success, loadChallenges
                            // decides the final visibility; on failure the list shows again.
                            challengesRecyclerView.visibility = View.GONE
                            
                            // Force refresh challenges
                            firebaseManager.forceRefreshChallenges { success ->
                                runOnUiThread {
                                    if (success) {
                                        // The qualified this@DailyChallengeActivity is needed
                                        // because a plain this inside apply would be the Dialog.
                                        Toast.makeText(this@DailyChallengeActivity, "New challenges generated successfully!", Toast.LENGTH_SHORT).show()
                                        loadChallenges()
                                    } else {
                                        Toast.makeText(this@DailyChallengeActivity, "Failed to generate new challenges", Toast.LENGTH_SHORT).show()
                                        progressBar.visibility = View.GONE
                                        challengesRecyclerView.visibility = View.VISIBLE
                                    }
                                    // Dismissal waits for the result in both outcomes, so the
                                    // dialog stays open while generation runs.
                                    dismiss()
                                }
                            }
                        }
                    }
                    dialog.show()
                } else {
                    Toast.makeText(this, "This feature is only available to administrators", Toast.LENGTH_SHORT).show()
                }
            }
            true
        }
    }
    
    /**
     * Resumes on every return to this screen, which matches onPause leaving music running when the
     * screen is only covered.
     */
    override fun onResume() {
        super.onResume()
        // Resume music when activity resumes
        soundManager.resumeMusic()
    }
    
    override fun onPause() {
        super.onPause()
        
        // Only pause music if the activity is finishing
        if (isFinishing) {
            soundManager.pauseMusic()
        }
    }
    
    /**
     * Puts the screen into its loading state, then sends two independent requests; level text and
     * the challenge list are each updated whenever their own callback arrives.
     */
    private fun loadChallenges() {
        challengesList.clear()
        progressBar.visibility = View.VISIBLE
        emptyText.visibility = View.GONE
        challengesRecyclerView.visibility = View.GONE
        
        // Load user level and difficulty
        firebaseManager.getUserData { userData ->
            userData?.let { user ->
                runOnUiThread {
                    levelText.text = "LEVEL ${user.level}"
                    // Difficulty grows 5% per level, capped at a multiplier of 51
                    val difficultyMultiplier = minOf(Math.pow(1.05, (user.level - 1).toDouble()), 51.0)
                    val difficultyIncrease = ((difficultyMultiplier - 1) * 100).toInt()
                    difficultyText.text = "Challenge Difficulty: +${difficultyIncrease}%"
                }
            }
        }
        
        firebaseManager.getDailyChallenges { challenges ->
            runOnUiThread {
                // The spinner is hidden in every outcome before the list and empty text are
                // decided.
                progressBar.visibility = View.GONE
                
                // An empty result hides the list and shows "No challenges available"; a non-empty
                // one replaces the shared list with the fetched challenges.
                if (challenges.isNotEmpty()) {
                    // Cleared again here, so loads that overlap do not list a challenge twice
                    challengesList.clear()
                    challengesList.addAll(challenges)
                    
                    // Check if any challenges are available
                    val hasAvailableChallenges = challenges.any { !it.isCompleted }
                    
                    // When every challenge is completed, the list stays visible with the
                    // completion message shown alongside it rather than in place of it.
                    if (!hasAvailableChallenges) {
                        emptyText.text = "All challenges completed for today! New challenges will be available tomorrow."
                        challengesRecyclerView.visibility = View.VISIBLE
                        emptyText.visibility = View.VISIBLE
                    } else {
                        emptyText.visibility = View.GONE
                    }
                    
                    // A full notify is used because the whole list was replaced rather than single
                    // items changed.
                    challengesAdapter.notifyDataSetChanged()
                    challengesRecyclerView.visibility = View.VISIBLE
                } else {
                    challengesRecyclerView.visibility = View.GONE
                    emptyText.text = "No challenges available"
                    emptyText.visibility = View.VISIBLE
                }
            }
        }
    }
    
    /**
     * Takes the number of spam attempts and picks its wording from it; the dialog is sized to 90%
     * of the screen width, so a 1080-pixel-wide display gives a width of 972 pixels.
     */
    fun showSpamWarningDialog(spamAttempts: Int) {
        val dialog = Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_spam_warning)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            
            val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        
        // These lookups work only because setContentView already ran inside apply above.
        val warningText = dialog.findViewById<TextView>(R.id.spam_warning_text)
        val attemptsText = dialog.findViewById<TextView>(R.id.spam_attempts_text)
        val understandButton = dialog.findViewById<Button>(R.id.btn_understand)
        
        // Counts 1 to 4 each get their own message, and only 4 turns the count text red; every
        // other value, including 0 or 5 and above, falls to the generic text.
        when (spamAttempts) {
            1 -> {
                warningText.text = "Don't try to fool the system and yourself! Complete challenges honestly."
                attemptsText.text = "You have used 1 of 5 chances. If you continue this spamming 4 more times, your account will be permanently banned."
            }
            2 -> {
                warningText.text = "This is your second warning! Stop trying to cheat the system."
                attemptsText.text = "You have used 2 of 5 chances. If you continue this spamming 3 more times, your account will be permanently banned."
            }
            3 -> {
                warningText.text = "SERIOUS WARNING! Your account is at risk of being banned."
                attemptsText.text = "You have used 3 of 5 chances. If you continue this spamming 2 more times, your account will be permanently banned."
            }
            4 -> {
                warningText.text = "FINAL WARNING! This is your last chance before permanent ban."
                attemptsText.text = "You have used 4 of 5 chances. If you continue this spamming 1 more time, your account will be permanently banned."
                attemptsText.setTextColor(Color.RED)
            }
            else -> {
                warningText.text = "Suspicious activity detected. Please complete challenges honestly."
                attemptsText.text = "Multiple violations detected. Your account may be banned."
            }
        }
        
        // The button only dismisses the dialog and records nothing.
        understandButton.setOnClickListener {
            dialog.dismiss()
        }
        
        dialog.show()
    }
}
