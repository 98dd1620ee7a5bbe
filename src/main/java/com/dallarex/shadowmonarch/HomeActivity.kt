/*
 * Runs the signed-in home screen: a profile view with level, EXP and streak, a quest list, a
 * leaderboard and daily challenges, plus admin-only dialogs for editing stats, generating
 * challenges and granting admin rights. Every read and write goes through FirebaseManager
 * callbacks, whose results are copied either into the lists behind the two RecyclerView adapters
 * or straight into views. loadUserData feeds updateUI, which may write a level-up and then call
 * loadUserData again, so one fetch can start a chain of write-and-reload rounds. One main-looper
 * Handler carries the delayed update check and the once-a-minute ban check; onResume starts the
 * ban check and onPause stops it. onCreate must bind every lateinit view and adapter before it
 * starts the loads, because the callbacks write to those fields.
 */
package com.dallarex.shadowmonarch

import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import kotlin.math.min
import kotlin.math.pow

class HomeActivity : AppCompatActivity() {
    
    private lateinit var firebaseManager: FirebaseManager
    /**
     * Last user record returned by loadUserData. It stays null until the first successful fetch
     * and keeps its old value when a later fetch returns null, so readers fall back to level 1,
     * EXP 0 or rank "E".
     */
    private var userData: UserData? = null
    private lateinit var soundManager: SoundManager
    /**
     * Mirrors soundManager.isMusicOn. It is read back after each toggle rather than flipped here,
     * so the icon follows whatever state the manager ends up in.
     */
    private var isSoundOn = true
    /**
     * Bound to the main looper, so posted runnables run on the UI thread. It holds both the
     * two-second update check and the repeating ban check, and onPause removes only the ban check.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned once in onCreate by initBanCheckRunnable. That must happen before onResume first
     * posts it, or the lateinit read throws.
     */
    private lateinit var banCheckRunnable: Runnable
    /**
     * 60000 ms, so the first check runs 60 seconds after each resume and then every 60 seconds
     * while the activity stays resumed.
     */
    private val BAN_CHECK_INTERVAL = 60000L // Check every minute

    // UI Components
    private lateinit var profileSection: ScrollView
    /**
     * Only one of the three sections is visible at a time; each show*Section method sets the other
     * two to GONE.
     */
    private lateinit var leaderboardSection: LinearLayout
    private lateinit var questsSection: LinearLayout
    /**
     * Each tab layout must hold an ImageView as child 0 and a TextView as child 1, because
     * updateTabSelection casts them by index.
     */
    private lateinit var rankingTab: LinearLayout
    private lateinit var profileTab: LinearLayout
    private lateinit var questsTab: LinearLayout

    // Leaderboard components
    private lateinit var leaderboardRecyclerView: RecyclerView
    private lateinit var leaderboardAdapter: LeaderboardAdapter
    /**
     * This same list instance is handed to LeaderboardAdapter, so loaders change it in place and
     * then notify the adapter; assigning a new list here would leave the adapter showing the old
     * one.
     */
    private val leaderboardUsers = mutableListOf<UserData>()

    // Quests components
    private lateinit var questsRecyclerView: RecyclerView
    private lateinit var questsAdapter: QuestsAdapter
    /**
     * Shared with QuestsAdapter by reference in the same way, so it is cleared and refilled in
     * place.
     */
    private val questsList = mutableListOf<QuestData>()

    // Daily Challenges components
    private lateinit var dailyChallengesContainer: LinearLayout
    /**
     * Shown while the challenge fetch runs and hidden in every branch of its callbacks.
     */
    private lateinit var dailyChallengesLoading: ProgressBar
    private lateinit var dailyChallengesEmptyText: TextView
    /**
     * Holds the challenges exactly as fetched, with unscaled rewards. The cards instead get copies
     * whose expReward has the day multiplier applied.
     */
    private val dailyChallengesList = mutableListOf<ChallengeData>()

    // Reset timer
    lateinit var resetTimerText: TextView
    /**
     * Kept so a running countdown can be cancelled before a new one starts and when the activity
     * is destroyed.
     */
    private var resetTimer: CountDownTimer? = null

    /**
     * Order matters here: managers first, then view binding and adapters, then the loaders,
     * because each loader's callback writes into fields bound above. The streak check runs last
     * and touches the streak view only when the stored streak changed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.activity_home)
        
        // Initialize Firebase Manager
        firebaseManager = FirebaseManager.getInstance(applicationContext)
        
        // Initialize Sound Manager
        soundManager = SoundManager.getInstance(applicationContext)

        // Check for app updates after a short delay
        try {
            // The update check runs 2000 ms later on the main thread and receives this activity as
            // its context.
            handler.postDelayed({
                val updateManager = AppUpdateManager.getInstance()
                updateManager.checkForUpdates(this)
                Log.d("HomeActivity", "Checking for app updates...")
            }, 2000) // Delay update check by 2 seconds
        } catch (e: Exception) {
            Log.e("HomeActivity", "Error checking for updates", e)
        }
        
        // Initialize ban check runnable
        initBanCheckRunnable()

        // enableEdgeToEdge lets content draw behind the status and navigation bars, so the root
        // view is padded by their insets. The insets are returned unconsumed, so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Initialize sound control
        val btnSound = findViewById<ImageButton>(R.id.btn_sound)

        // Check if user has disabled music from settings
        isSoundOn = soundManager.isMusicOn

        // The icon starts from the manager's saved music setting, not from the field's default of
        // true.
        if (!isSoundOn) {
            btnSound.setImageResource(R.drawable.ic_sound_muted)
        } else {
            btnSound.setImageResource(R.drawable.ic_sound)
        }


        // Each press flips music in the manager and then reads the result back before choosing the
        // icon.
        btnSound.setOnClickListener {
            // Add button animation
            val clickAnim = AnimationUtils.loadAnimation(this, R.anim.button_click)
            btnSound.startAnimation(clickAnim)

            // Toggle music
            soundManager.toggleMusic()
            isSoundOn = soundManager.isMusicOn
            
            // Update icon
            if (!isSoundOn) {
                btnSound.setImageResource(R.drawable.ic_sound_muted)
            } else {
                btnSound.setImageResource(R.drawable.ic_sound)
            }
        }

        val profileScrollView = findViewById<ScrollView>(R.id.profile_section)
        // Listens on the whole view tree but looks only at the profile scroll offset. Any offset
        // above 0 fades the sound button out over 200 ms and sets it to GONE when the fade ends;
        // offset 0 fades it back in. The visibility checks stop a new fade from starting on every
        // scroll event.
        profileScrollView.getViewTreeObserver().addOnScrollChangedListener {
            if (profileScrollView.getScrollY() > 0) {
                if (btnSound.getVisibility() == View.VISIBLE) {
                    btnSound.animate().alpha(0f).setDuration(200).withEndAction {
                        btnSound.setVisibility(View.GONE)
                    }.start()
                }
            } else {
                if (btnSound.getVisibility() != View.VISIBLE) {
                    btnSound.setVisibility(View.VISIBLE)
                    btnSound.alpha = 0f
                    btnSound.animate().alpha(1f).setDuration(200).start()
                }
            }
        }

        // Initialize UI components
        profileSection = findViewById(R.id.profile_section)
        // profile_section is the same view already looked up as profileScrollView above.
        leaderboardSection = findViewById(R.id.leaderboard_section)
        questsSection = findViewById(R.id.quests_section)
        rankingTab = findViewById(R.id.ranking_tab)
        profileTab = findViewById(R.id.profile_tab)
        questsTab = findViewById(R.id.quests_tab)

        // Setup leaderboard RecyclerView
        leaderboardRecyclerView = findViewById(R.id.leaderboard_recycler_view)
        leaderboardRecyclerView.layoutManager = LinearLayoutManager(this)
        leaderboardAdapter = LeaderboardAdapter(leaderboardUsers)
        leaderboardRecyclerView.adapter = leaderboardAdapter

        // Setup quests RecyclerView
        questsRecyclerView = findViewById(R.id.quests_recycler_view)
        questsRecyclerView.layoutManager = LinearLayoutManager(this)
        // The trailing lambda reloads both the user record and the quest list, so whatever the
        // adapter does to a quest is followed by a fresh profile and a fresh list.
        questsAdapter = QuestsAdapter(questsList, firebaseManager, this) {
            loadUserData() // Refresh user data
            loadQuestsData() // Refresh quests list
        }
        questsRecyclerView.adapter = questsAdapter

        // Initialize daily challenges components
        dailyChallengesContainer = findViewById(R.id.daily_challenges_container)
        dailyChallengesLoading = findViewById(R.id.daily_challenges_loading)
        dailyChallengesEmptyText = findViewById(R.id.daily_challenges_empty_text)
        resetTimerText = findViewById(R.id.reset_timer_text)

        // Add long press listener for streak info
        val streakInfoTitle = findViewById<View>(R.id.todays_task)
        // Returning true consumes the long press.
        streakInfoTitle.setOnLongClickListener {
            showStreakInfoDialog()
            true
        }
        
        // Show user's level & rank info
        val profileLevelIndicator = findViewById<TextView>(R.id.profile_level_indicator)
        profileLevelIndicator.setOnLongClickListener {
            showLevelRankInfoDialog()
            true
        }

        // Set initial values while loading
        findViewById<TextView>(R.id.tv_status).text = "LOADING"
        
        // Load user data
        loadUserData()

        // Show profile section by default
        showProfileSection()
        // Profile is the starting section, so its tab is highlighted to match.
        updateTabSelection(profileTab)

        // Setup tab click listeners with animations
        questsTab.setOnClickListener {
            showQuestsSection()
            updateTabSelection(questsTab)
        }

        profileTab.setOnClickListener {
            showProfileSection()
            updateTabSelection(profileTab)
        }

        rankingTab.setOnClickListener {
            showLeaderboardSection()
            updateTabSelection(rankingTab)
        }
        
        // Add long press listener for admin access to logout
        profileTab.setOnLongClickListener {
            // Only admins get a response; for everyone else the long press is consumed and nothing
            // happens. Because this listener returns true, the tab's click listener does not also
            // run after a long press.
            firebaseManager.isCurrentUserAdmin { isAdmin ->
                runOnUiThread {
                    if (isAdmin) {
                        // User is admin, log out and return to the start screen
                        firebaseManager.logoutUser()
                        val intent = Intent(this, MainActivity::class.java)
                        // NEW_TASK with CLEAR_TASK drops every activity in the back stack, so Back
                        // from the start screen cannot return here after logout.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    }
                }
            }
            true
        }

        // Load leaderboard data
        loadLeaderboardData()
        
        // Load quests data
        loadQuestsData()
        
        // Load daily challenges
        loadDailyChallenges()
        
        // Start reset timer
        startResetTimer()

        // Add long-press listener to quests header for admin functionality
        val questsHeader = findViewById<LinearLayout>(R.id.quests_header)
        // Admins get the add-quest dialog and everyone else gets a toast. The check is
        // asynchronous, so the dialog appears only after FirebaseManager answers.
        questsHeader.setOnLongClickListener {
            // Check if user is admin before showing dialog
            firebaseManager.isCurrentUserAdmin { isAdmin ->
                runOnUiThread {
                    if (isAdmin) {
                        showAddQuestDialog()
                    } else {
                        Toast.makeText(this, "Only administrators can add quests", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            true // Consume the long click
        }

        // Check streak at app start
        firebaseManager.checkAndUpdateStreak { updated, missed ->
            if (updated) {
                // The record is fetched again only when the streak check reports an update. The
                // colour thresholds match updateUI: a streak of 5 turns blue, 7 turns gold and 2
                // keeps the default colour.
                firebaseManager.getUserData { userData ->
                    if (userData != null) {
                        runOnUiThread {
                            val streakValueTextView = findViewById<TextView>(R.id.streak_value)
                            streakValueTextView.setText(userData.streak.toString())
                            
                            // Set color based on streak value
                            if (userData.streak >= 7) {
                                streakValueTextView.setTextColor(Color.parseColor("#FFD700")) // Gold for 7+ streak
                            } else if (userData.streak >= 3) {
                                streakValueTextView.setTextColor(Color.parseColor("#4DFFFF")) // Blue for 3+ streak
                            } else {
                                streakValueTextView.setTextColor(Color.parseColor("#B2DFEE")) // Default color
                            }
                            
                            // The missed-day toast can appear only inside the updated branch,
                            // after the record has been fetched.
                            if (missed) {
                                Toast.makeText(this, "You missed a day! -100 EXP and streak reset.", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The first ban check is posted 60 s after each resume, not immediately; after that the
     * runnable reposts itself while the activity is resumed.
     */
    override fun onResume() {
        super.onResume()
        // Resume music when activity is resumed
        soundManager.resumeMusic()
        handler.postDelayed(banCheckRunnable, BAN_CHECK_INTERVAL)
    }

    /**
     * isFinishing is false when the activity is merely covered, so music keeps playing then and
     * stops only when this screen is closing. Removing the callback cancels a pending check. A
     * check whose query is already in flight will not repost, because the runnable tests for
     * RESUMED.
     */
    override fun onPause() {
        super.onPause()
        // Only pause music when activity is finishing
        if (isFinishing) {
            soundManager.pauseMusic()
        }
        handler.removeCallbacks(banCheckRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so it no longer ticks after destruction.
        resetTimer?.cancel()
    }
    
    /**
     * Counts down to the next local midnight. Example: at 22:30:15.250 the target is 00:00:00.000
     * the next day, so timeUntilReset is 5,384,750 ms (1 h 29 min 44.75 s). Calendar rolls the
     * month and year over when DAY_OF_YEAR passes their end.
     */
    fun startResetTimer() {
        // Cancel existing timer if any
        resetTimer?.cancel()

        // Calculate time until next day's reset (midnight)
        val now = Calendar.getInstance()
        // Read before the Calendar is changed, because this same instance is then moved to
        // midnight.
        val nowMillis = now.timeInMillis

        // Set to tomorrow at midnight
        now.add(Calendar.DAY_OF_YEAR, 1)
        // Every field below the day is zeroed; leaving MILLISECOND as it was would put the target
        // up to 999 ms past midnight.
        now.set(Calendar.HOUR_OF_DAY, 0)
        now.set(Calendar.MINUTE, 0)
        now.set(Calendar.SECOND, 0)
        now.set(Calendar.MILLISECOND, 0)

        val tomorrowMillis = now.timeInMillis
        val timeUntilReset = tomorrowMillis - nowMillis

        // Create and start the timer
        resetTimer = ResetCountDownTimer(timeUntilReset, this).start()
    }

    /**
     * The sound button appears only with the profile section; the other two sections hide it.
     */
    private fun showProfileSection() {
        leaderboardSection.visibility = View.GONE
        questsSection.visibility = View.GONE
        findViewById<ImageButton>(R.id.btn_sound).visibility = View.VISIBLE
        val fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        profileSection.startAnimation(fadeIn)
        profileSection.visibility = View.VISIBLE
    }

    private fun showLeaderboardSection() {
        profileSection.visibility = View.GONE
        questsSection.visibility = View.GONE
        findViewById<ImageButton>(R.id.btn_sound).visibility = View.GONE
        val slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right)
        leaderboardSection.startAnimation(slideIn)
        leaderboardSection.visibility = View.VISIBLE
    }

    private fun showQuestsSection() {
        profileSection.visibility = View.GONE
        leaderboardSection.visibility = View.GONE
        findViewById<ImageButton>(R.id.btn_sound).visibility = View.GONE
        val slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left)
        questsSection.startAnimation(slideIn)
        questsSection.visibility = View.VISIBLE
    }

    /**
     * Every tab is first dimmed to alpha 0.8 with fillAfter, so the dim stays after the 150 ms
     * animation ends. The selected tab then gets tab_selected, which replaces its dim animation
     * because a view runs one Animation at a time. Colours are reset the same way, so only the
     * chosen tab keeps tab_selected.
     */
    private fun updateTabSelection(selectedTab: LinearLayout) {
        // Reset all tabs with fade animation
        val allTabs = listOf(questsTab, profileTab, rankingTab)
        allTabs.forEach { tab ->
            val iconView = tab.getChildAt(0) as ImageView
            // These casts throw ClassCastException if a tab's children are reordered in the
            // layout.
            val textView = tab.getChildAt(1) as TextView

            iconView.setColorFilter(getColor(R.color.tab_unselected))
            textView.setTextColor(getColor(R.color.tab_unselected))

            val fadeOut = AlphaAnimation(1.0f, 0.8f)
            fadeOut.duration = 150
            fadeOut.fillAfter = true
            tab.startAnimation(fadeOut)
        }

        // Set selected tab with animation
        val selectedIconView = selectedTab.getChildAt(0) as ImageView
        val selectedTextView = selectedTab.getChildAt(1) as TextView

        val scaleAnim = AnimationUtils.loadAnimation(this, R.anim.tab_selected)
        selectedTab.startAnimation(scaleAnim)

        selectedIconView.setColorFilter(getColor(R.color.tab_selected))
        selectedTextView.setTextColor(getColor(R.color.tab_selected))
    }
    
    /**
     * Clears the list and shows the spinner, then makes two nested fetches. The user record gives
     * the two percentages; the challenges are then filtered to incomplete ones and shown with the
     * scaled reward. Each end state (cards, all done, none found, no user) hides the spinner.
     */
    fun loadDailyChallenges() {
        // Clear existing challenges
        dailyChallengesContainer.removeAllViews()
        dailyChallengesList.clear()

        // Show loading state
        dailyChallengesLoading.visibility = View.VISIBLE
        dailyChallengesEmptyText.visibility = View.GONE

        Log.d("HomeActivity", "Loading daily challenges")

        // Also fetch the user data to calculate the reward multiplier
        firebaseManager.getUserData { userData ->
            if (userData != null) {
                // Calculate challenge difficulty percentage based on level
                // It's a layer of difficulty increase on the quests based on level
                val levelFactor = 1.05.pow(userData.level.toDouble() - 1)
                // Example: level 1 gives 1.05^0 = 1, so 0%; level 11 gives about 1.629, so 62%
                // after toInt truncates. The 5000% cap is reached from level 82, where 1.05^81 is
                // about 52. This value is only shown in the label.
                val difficultyPercentage = min((levelFactor - 1) * 100, 5000.0).toInt()
                
                // Calculate reward multiplier based on days since account creation
                val daysSinceStart = calculateDaysSinceStart(userData.createdAt)
                // Example: 30 days gives 1.025^30 ≈ 2.0976, shown as +109% after truncation; a new
                // account (0 days) gives a factor of 1 and +0%.
                val rewardMultiplier = 1.025.pow(daysSinceStart)
                val rewardPercentage = ((rewardMultiplier - 1) * 100).toInt()
                
                // Update the difficulty text view
                val difficultyTextView = findViewById<TextView>(R.id.daily_challenges_difficulty)
                runOnUiThread {
                    difficultyTextView.text = "Challenge Difficulty: +${difficultyPercentage}% | Daily Rewards: +${rewardPercentage}%"
                }
                
                // Get daily challenges
                Log.d("HomeActivity", "Getting daily challenges")
                Log.d("HomeActivity", "Days since start: $daysSinceStart, Reward multiplier: $rewardMultiplier (+$rewardPercentage%)")
                
                // Nested inside the user fetch so rewardMultiplier is known before any card is
                // built.
                firebaseManager.getDailyChallenges { challenges ->
                    Log.d("HomeActivity", "Received ${challenges.size} challenges")

                    runOnUiThread {
                        dailyChallengesLoading.visibility = View.GONE

                        if (challenges.isNotEmpty()) {
                            // Save the challenges for reference
                            dailyChallengesList.clear()
                            dailyChallengesList.addAll(challenges)

                            // Filter out already completed challenges
                            val incompleteChallenges = challenges.filter { !it.isCompleted }
                            // isCompleted comes from the fetched data; completed challenges are
                            // dropped here and never get a card.
                            Log.d("HomeActivity", "Found ${incompleteChallenges.size} incomplete challenges")

                            if (incompleteChallenges.isNotEmpty()) {
                                // Add each incomplete challenge to the container
                                dailyChallengesContainer.removeAllViews()
                                
                                for (challenge in incompleteChallenges) {
                                    // Apply reward multiplier to the challenge
                                    val originalReward = challenge.expReward
                                    // toInt truncates: a base reward of 40 at 30 days becomes 40 ×
                                    // 2.0976 = 83.9, shown as 83.
                                    val adjustedReward = (originalReward * rewardMultiplier).toInt()
                                    
                                    // Create a new challenge with the adjusted reward
                                    val adjustedChallenge = challenge.copy(expReward = adjustedReward)
                                    
                                    Log.d("HomeActivity", "Challenge: ${challenge.title}, Base reward: $originalReward, Adjusted reward: $adjustedReward")
                                    
                                    // Create view and add it to container
                                    val challengeView = createChallengeView(adjustedChallenge)
                                    // Cards are added one by one, so each createChallengeView call
                                    // sees the current childCount and starts its entrance 100 ms
                                    // after the one before.
                                    dailyChallengesContainer.addView(challengeView)
                                }

                                dailyChallengesContainer.visibility = View.VISIBLE
                                dailyChallengesEmptyText.visibility = View.GONE
                            } else {
                                // All challenges completed
                                dailyChallengesContainer.visibility = View.GONE
                                dailyChallengesEmptyText.visibility = View.VISIBLE
                                dailyChallengesEmptyText.text = "All challenges completed for today!\nNew challenges tomorrow."
                            }
                        } else {
                            // No challenges found
                            dailyChallengesContainer.visibility = View.GONE
                            dailyChallengesEmptyText.visibility = View.VISIBLE
                            dailyChallengesEmptyText.text = "No challenges available.\nCheck back later."
                        }
                    }
                }
            } else {
                // User data not available
                runOnUiThread {
                    dailyChallengesLoading.visibility = View.GONE
                    dailyChallengesContainer.visibility = View.GONE
                    dailyChallengesEmptyText.visibility = View.VISIBLE
                    dailyChallengesEmptyText.text = "Failed to load user data.\nPlease try again."
                }
            }
        }
    }
    
    /**
     * Returns whole days since createdAt, read as epoch milliseconds, and 0 for null. The Long
     * division truncates toward zero: 36 hours gives 1, and a timestamp 36 hours in the future
     * gives -1, which makes the reward factor 1.025^-1 ≈ 0.976.
     */
    private fun calculateDaysSinceStart(createdAtTimestamp: Long?): Int {
        if (createdAtTimestamp == null) {
            return 0
        }
        
        val currentTimeMillis = System.currentTimeMillis()
        val diffMillis = currentTimeMillis - createdAtTimestamp
        // 1000 × 60 × 60 × 24 = 86,400,000 fits in an Int; the division itself is done in Long
        // because diffMillis is a Long.
        val daysDifference = diffMillis / (1000 * 60 * 60 * 24)
        
        return daysDifference.toInt()
    }

    /**
     * Builds one card for an already scaled challenge and wires its button to completeChallenge.
     * On success the card removes itself from the container, so the container's child count equals
     * the number of open challenges on screen.
     */
    private fun createChallengeView(challenge: ChallengeData): View {
        val inflater = LayoutInflater.from(this)
        // Passing the container with attachToRoot false gives the card the container's layout
        // params without adding it; the caller adds it.
        val challengeView = inflater.inflate(R.layout.item_challenge, dailyChallengesContainer, false)

        // Set challenge data
        val titleTextView = challengeView.findViewById<TextView>(R.id.challenge_title)
        val descTextView = challengeView.findViewById<TextView>(R.id.challenge_description)
        val rewardTextView = challengeView.findViewById<TextView>(R.id.challenge_reward)
        val completeButton = challengeView.findViewById<Button>(R.id.btn_complete_challenge)
        val completedText = challengeView.findViewById<TextView>(R.id.challenge_completed)
        val lockOverlay = challengeView.findViewById<View>(R.id.challenge_lock_overlay)
        val missionIdView = challengeView.findViewById<TextView>(R.id.mission_id)
        val deadlineTextView = challengeView.findViewById<TextView>(R.id.challenge_deadline)

        // Set initial data
        titleTextView.text = challenge.title
        descTextView.text = challenge.description
        // The reward shown is the multiplied value from the caller. The mission id below takes the
        // last three characters of the id and left-pads shorter ids with '0', so "7" shows as
        // "007".
        rewardTextView.text = "+${challenge.expReward} EXP"
        
        // Set mission ID (using the last 3 digits of the challenge ID)
        missionIdView.text = challenge.id.takeLast(3).padStart(3, '0')

        // Mission rank based on EXP reward (not displayed)
        val missionRank = when {
            challenge.expReward >= 100 -> "S"
            challenge.expReward >= 75 -> "A"
            challenge.expReward >= 50 -> "B"
            challenge.expReward >= 25 -> "C"
            else -> "D"
        }

        // Update deadline text and make it pulsate
        if (challenge.deadline > 0) {
            // A deadline of 0 or less means none and hides the label; any other value is treated
            // as epoch milliseconds.
            val currentTime = System.currentTimeMillis()
            val timeRemaining = challenge.deadline - currentTime

            if (timeRemaining > 0) {
                // Example: with 9,000,000 ms left, hours is 2 and minutes is (9,000,000 mod
                // 3,600,000 = 1,800,000) / 60,000 = 30, giving "2h 30m". Since 2 < 3, the label
                // pulses.
                val hours = timeRemaining / (1000 * 60 * 60)
                val minutes = (timeRemaining % (1000 * 60 * 60)) / (1000 * 60)
                deadlineTextView.text = "TIME REMAINING: ${hours}h ${minutes}m"
                deadlineTextView.setTextColor(resources.getColor(R.color.cyan_accent, theme))
                
                // Make pulsating animation
                if (hours < 3) { // Less than 3 hours remaining - make it pulsate
                    // Fades between 40% and full opacity over 1000 ms, reversing forever until
                    // cleared.
                    val pulseAnimation = AlphaAnimation(0.4f, 1.0f)
                    pulseAnimation.duration = 1000
                    pulseAnimation.repeatMode = Animation.REVERSE
                    pulseAnimation.repeatCount = Animation.INFINITE
                    deadlineTextView.startAnimation(pulseAnimation)
                } else {
                    // Clear any existing animation
                    deadlineTextView.clearAnimation()
                }
            } else {
                // The label is worked out once, when the card is built, so a card already on
                // screen does not switch to this text as time passes.
                deadlineTextView.text = "MISSION FAILED"
                deadlineTextView.setTextColor(resources.getColor(R.color.red_accent, theme))
            }
        } else {
            // If no deadline is set, hide the deadline view
            deadlineTextView.visibility = View.GONE
        }

        // Always show the button, never show completion state
        completeButton.visibility = View.VISIBLE
        // Cards are built only for incomplete challenges, so the completed and locked states are
        // hidden on every card.
        completedText.visibility = View.GONE
        lockOverlay.visibility = View.GONE

        // Add card background
        challengeView.setBackgroundResource(R.drawable.bg_item)

        // Add entrance animation
        challengeView.alpha = 0f
        challengeView.translationY = 50f

        // The start delay uses childCount before this card is added: the first card waits 0 ms,
        // the second 100 ms, the third 200 ms.
        challengeView.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(300)
            .setStartDelay(dailyChallengesContainer.childCount * 100L)
            .start()

        // Set complete button click listener
        completeButton.setOnClickListener {
            // Disabling the button first stops a second tap from sending a second completion while
            // the first is pending.
            completeButton.isEnabled = false
            completeButton.text = "COMPLETING..."

            // The callback yields four values and three branches. Success removes the card,
            // isBanned logs the user out, and anything else re-enables the button and shows either
            // the spam dialog or the message.
            firebaseManager.completeChallenge(challenge.id) { success, message, isBanned, spamCount ->
                runOnUiThread {
                    if (success) {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

                        // Animate removal
                        challengeView.animate()
                            .alpha(0f)
                            .translationX(100f)
                            .setDuration(300)
                            .withEndAction {
                                // The emptiness check runs after the removal animation ends, so
                                // the "all completed" text appears only once the last card has
                                // slid out.
                                dailyChallengesContainer.removeView(challengeView)

                                // Check if all challenges are completed
                                if (dailyChallengesContainer.childCount == 0) {
                                    dailyChallengesContainer.visibility = View.GONE
                                    dailyChallengesEmptyText.alpha = 0f
                                    dailyChallengesEmptyText.visibility = View.VISIBLE
                                    dailyChallengesEmptyText.text = "All challenges completed for today!\nNew challenges tomorrow."

                                    dailyChallengesEmptyText.animate()
                                        .alpha(1f)
                                        .setDuration(300)
                                        .start()
                                }
                            }
                            .start()

                        // Refresh user data to update EXP, rank, etc.
                        loadUserData()
                    } else if (isBanned) {
                        // Logout and redirect are posted 2000 ms later on a new main-looper
                        // Handler rather than on handler, so onPause's removeCallbacks does not
                        // cancel them.
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()

                        // Delay redirection
                        Handler(Looper.getMainLooper()).postDelayed({
                            firebaseManager.logoutUser()
                            val intent = Intent(this, MainActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            finish()
                        }, 2000)
                    } else {
                        // A positive spamCount opens the warning dialog instead of a toast. Both
                        // paths set the button back to COMPLETE, so the user can try again.
                        if (spamCount > 0) {
                            showSpamWarningDialog(spamCount)
                            completeButton.isEnabled = true
                            completeButton.text = "COMPLETE"
                        } else {
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                            completeButton.isEnabled = true
                            completeButton.text = "COMPLETE"
                        }
                    }
                }
            }
        }

        return challengeView
    }
    
    /**
     * Chooses the text by attempt count. Counts 1 to 4 each get their own message naming that
     * count out of 5, and 4 also turns the counter red. A count of 0, a negative count or anything
     * above 4 falls to the generic text. This screen calls it only with counts above 0.
     */
    fun showSpamWarningDialog(spamAttempts: Int) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_spam_warning)

        // The transparent window background lets the layout's own background and corners show
        // instead of the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // 90% of the screen width, for example 972 px on a 1080 px screen; the height wraps the
        // content.
        val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
        dialog.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)

        val warningText = dialog.findViewById<TextView>(R.id.spam_warning_text)
        val attemptsText = dialog.findViewById<TextView>(R.id.spam_attempts_text)
        val understandButton = dialog.findViewById<Button>(R.id.btn_understand)

        // Set warning text based on number of attempts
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

        understandButton.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Empties the list and notifies at once so old rows vanish, shows the spinner, then fills the
     * list from getQuests. An empty result shows the empty text instead of the list.
     */
    private fun loadQuestsData() {
        questsList.clear()
        questsAdapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.quests_empty_text).visibility = View.GONE
        findViewById<ProgressBar>(R.id.quests_loading).visibility = View.VISIBLE

        firebaseManager.getQuests { quests ->
            findViewById<ProgressBar>(R.id.quests_loading).visibility = View.GONE

            if (quests.isNotEmpty()) {
                // Cleared again here, so reloads that overlap do not list a quest twice
                questsList.clear()
                questsList.addAll(quests)
                questsAdapter.notifyDataSetChanged()
                questsRecyclerView.visibility = View.VISIBLE
                findViewById<TextView>(R.id.quests_empty_text).visibility = View.GONE
            } else {
                questsRecyclerView.visibility = View.GONE
                findViewById<TextView>(R.id.quests_empty_text).visibility = View.VISIBLE
            }
        }
    }
    
    /**
     * Fetches every user, sorts them and keeps the top 50 in leaderboardUsers.
     */
    private fun loadLeaderboardData() {
        leaderboardUsers.clear()
        findViewById<TextView>(R.id.leaderboard_empty_text).visibility = View.GONE
        findViewById<ProgressBar>(R.id.leaderboard_loading).visibility = View.VISIBLE

        firebaseManager.getAllUsers { users ->
            findViewById<ProgressBar>(R.id.leaderboard_loading).visibility = View.GONE

            // Example of the sort below: level 6 with 10 EXP ranks above level 5 with 450 EXP,
            // which ranks above level 5 with 320 EXP.
            if (users.isNotEmpty()) {
                // Sort users by level (descending), then by exp (descending) for ties
                val sortedUsers = users.sortedWith(
                    compareByDescending<UserData> { it.level }
                        .thenByDescending { it.exp }
                )
                
                // Limit the list to top 50 users
                val topUsers = if (sortedUsers.size > 50) {
                    sortedUsers.take(50)
                } else {
                    sortedUsers
                }
                
                // take(50) keeps the first 50 of the sorted list, so with 80 users the lowest 30
                // are not shown.
                leaderboardUsers.addAll(topUsers)
                leaderboardAdapter.notifyDataSetChanged()
                leaderboardRecyclerView.scrollToPosition(0) // Scroll to top
                leaderboardRecyclerView.visibility = View.VISIBLE
                findViewById<TextView>(R.id.leaderboard_empty_text).visibility = View.GONE
            } else {
                leaderboardRecyclerView.visibility = View.GONE
                findViewById<TextView>(R.id.leaderboard_empty_text).visibility = View.VISIBLE
            }
        }
    }

    /**
     * On success the record is cached in userData and handed to updateUI. On null only the welcome
     * and status texts change, and userData keeps whatever it held.
     */
    private fun loadUserData() {
        firebaseManager.getUserData { user ->
            if (user != null) {
                userData = user
                updateUI(user)
            } else {
                // Fallback to current user display name if we couldn't get user data
                val displayName = firebaseManager.getCurrentUserDisplayName()
                findViewById<TextView>(R.id.tv_welcome).text = "WELCOME, $displayName"
                findViewById<TextView>(R.id.tv_status).text = "ACTIVE"
            }
        }
    }

    /**
     * Fills every profile view from one record and then checks for a level-up. A level-up writes
     * to the store and calls loadUserData, which calls this method again, so the calls repeat
     * until exp is below level × 100.
     */
    private fun updateUI(user: UserData) {
        // The same fadeIn instance is started on several views, so they fade in together.
        val fadeIn = AlphaAnimation(0.0f, 1.0f).apply {
            duration = 500
        }

        // Set welcome text to username with animation
        val welcomeText = findViewById<TextView>(R.id.tv_welcome)
        welcomeText.text = "WELCOME, ${user.username}"
        welcomeText.startAnimation(fadeIn)

        // Set status
        val statusText = findViewById<TextView>(R.id.tv_status)
        statusText.text = "ACTIVE"
        statusText.startAnimation(fadeIn)

        // Set status rank text
        val statusRankText = findViewById<TextView>(R.id.status_rank_text)
        // The label comes from level, while the picture below comes from the stored rank field, so
        // the two differ whenever the stored rank does not match these thresholds. Examples: level
        // 10 is E, 11 is D, 35 is C and 36 is B.
        val statusRank = when {
            user.level >= 76 -> "S-RANK HUNTER"
            user.level >= 51 -> "A-RANK HUNTER"
            user.level >= 36 -> "B-RANK HUNTER"
            user.level >= 21 -> "C-RANK HUNTER"
            user.level >= 11 -> "D-RANK HUNTER"
            else -> "E-RANK HUNTER"
        }
        statusRankText.text = "STATUS: $statusRank"
        statusRankText.startAnimation(fadeIn)

        // Load rank image based on current rank
        val profileImage = findViewById<ImageView>(R.id.profile_image)
        // Unknown or empty rank strings fall back to the E picture.
        val rankDrawable = when (user.rank) {
            "S" -> R.drawable.s_rank
            "A" -> R.drawable.a_rank
            "B" -> R.drawable.b_rank
            "C" -> R.drawable.c_rank
            "D" -> R.drawable.d_rank
            else -> R.drawable.e_rank
        }
        loadRankImageSafely(profileImage, rankDrawable)
        profileImage.startAnimation(fadeIn)

        // Set level indicator
        val levelIndicator = findViewById<TextView>(R.id.profile_level_indicator)
        levelIndicator.text = "LV. ${user.level}"
        levelIndicator.startAnimation(fadeIn)

        // Update EXP progress bar
        val expProgress = findViewById<ProgressBar>(R.id.exp_progress)
        val expText = findViewById<TextView>(R.id.exp_text)
        // Each level needs level × 100 EXP, and the bar shows exp modulo that amount: at level 3
        // with 450 EXP the bar reads 150 / 300. Level 0 would make requiredExp 0, and the modulo
        // would throw ArithmeticException.
        val requiredExp = user.level * 100
        val currentExp = user.exp % requiredExp // Get the remaining EXP in current level

        // Set max value as required EXP for current level
        expProgress.max = requiredExp
        // The bar animates from whatever it showed before, so a reload moves it from the old value
        // to the new one rather than from 0.
        val startProgress = expProgress.progress

        // Animate the progress
        val animation = object : CountDownTimer(1000, 10) {
            // Ticks about every 10 ms over 1000 ms. Example: with 750 ms left the fraction is
            // 0.25, so a move from 0 to 150 shows 37.
            override fun onTick(millisUntilFinished: Long) {
                val fraction = 1f - millisUntilFinished / 1000f
                val progress = startProgress + ((currentExp - startProgress) * fraction).toInt()
                expProgress.progress = progress
                expText.text = "$progress / $requiredExp EXP"
            }

            // Sets the exact final value, since the last tick may land short of it.
            override fun onFinish() {
                expProgress.progress = currentExp
                expText.text = "$currentExp / $requiredExp EXP"
                expText.startAnimation(fadeIn)
            }
        }
        animation.start()

        // Update stat values with staggered animations
        val expValue = findViewById<TextView>(R.id.exp_value)
        val rankValue = findViewById<TextView>(R.id.rank_value)
        val streakValue = findViewById<TextView>(R.id.streak_value)

        // The three stat values fade in 100, 200 and 300 ms after the call, each over 400 ms.
        val fadeInStat1 = AlphaAnimation(0.0f, 1.0f).apply {
            duration = 400
            startOffset = 100
        }

        val fadeInStat2 = AlphaAnimation(0.0f, 1.0f).apply {
            duration = 400
            startOffset = 200
        }

        val fadeInStat3 = AlphaAnimation(0.0f, 1.0f).apply {
            duration = 400
            startOffset = 300
        }

        // Set values to exactly what's in the database
        expValue.text = user.exp.toString()
        expValue.startAnimation(fadeInStat1)

        rankValue.text = user.rank
        rankValue.startAnimation(fadeInStat2)

        streakValue.text = user.streak.toString()
        streakValue.startAnimation(fadeInStat3)
        
        // Make EXP card clickable for admins to open the debug dialog
        val expCard = findViewById<View>(R.id.exp_card)
        // Each run of updateUI replaces the previous listener with a new one. The admin check is
        // asynchronous, and non-admins get no response.
        expCard.setOnLongClickListener {
            // Check if user is admin
            firebaseManager.isCurrentUserAdmin { isAdmin ->
                runOnUiThread {
                    if (isAdmin) {
                        showAdminDebugDialog()
                    }
                }
            }
            true
        }
        
        // Color the streak value based on streak length
        if (user.streak >= 7) {
            streakValue.setTextColor(Color.parseColor("#FFD700")) // Gold for 7+ streak
        } else if (user.streak >= 3) {
            streakValue.setTextColor(Color.parseColor("#4DFFFF")) // Blue for 3+ streak
        } else {
            streakValue.setTextColor(Color.parseColor("#B2DFEE")) // Default color
        }

        // Check if user needs to level up
        if (user.exp >= user.level * 100) {
            // Level up logic
            val newLevel = user.level + 1
            // One call raises the level by exactly one and leaves exp unchanged. Example: level 24
            // with 2500 EXP needs 2400, so it writes level 25. The reload then needs 2500 and
            // writes 26. At 26 it needs 2600 and stops, after two write-and-reload rounds.
            val updates = hashMapOf<String, Any>("level" to newLevel)

            // Determine rank based on level
            val newRank = when {
                // These thresholds match the status label above: level 11 is the first D and 76
                // the first S.
                newLevel >= 76 -> "S"
                newLevel >= 51 -> "A"
                newLevel >= 36 -> "B"
                newLevel >= 21 -> "C"
                newLevel >= 11 -> "D"
                else -> "E"
            }

            // Only rank up if rank changed
            if (newRank != user.rank) {
                // The rank key is added only when the rank changes, so most level-ups write just
                // the level.
                updates["rank"] = newRank
            }

            // On success the toast and rank dialog show, and then the profile and challenges are
            // reloaded; the challenge reload refreshes the difficulty text for the new level. On
            // failure nothing happens.
            firebaseManager.updateUserData(updates) { success ->
                if (success) {
                    Toast.makeText(this, "LEVEL UP! You are now level $newLevel", Toast.LENGTH_LONG).show()
                    
                    // Show rank up dialog if rank changed
                    if (newRank != user.rank) {
                        showRankUpDialog(user.rank, newRank)
                    }

                    // Reload data to show updated level
                    loadUserData()
                    
                    // Refresh daily challenges to update difficulty percentage
                    loadDailyChallenges()
                }
            }
        }
    }
    
    /**
     * Shows the old and new rank with a matching message and description; any newRank other than
     * S, A, B, C or D gets the E wording. The admin rank buttons also call it when the rank goes
     * down.
     */
    private fun showRankUpDialog(oldRank: String, newRank: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_rank_up)
        
        // Set background to transparent for rounded corners
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        
        // Set dialog width to 90% of screen width
        val displayMetrics = resources.displayMetrics
        val width = (displayMetrics.widthPixels * 0.9).toInt()
        dialog.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        
        // Get UI components
        val oldRankText = dialog.findViewById<TextView>(R.id.old_rank_text)
        val newRankText = dialog.findViewById<TextView>(R.id.new_rank_text)
        val messageText = dialog.findViewById<TextView>(R.id.rank_up_message)
        val descriptionText = dialog.findViewById<TextView>(R.id.rank_description)
        val continueButton = dialog.findViewById<Button>(R.id.btn_continue)
        
        // Set texts
        oldRankText.text = oldRank
        newRankText.text = newRank
        
        // Set message
        val rankNameFull = when (newRank) {
            "S" -> "S-RANK"
            "A" -> "A-RANK"
            "B" -> "B-RANK"
            "C" -> "C-RANK"
            "D" -> "D-RANK"
            else -> "E-RANK"
        }
        
        messageText.text = "Congratulations, Hunter!\nYou have ascended to $rankNameFull!"
        
        // Set rank description
        val description = when (newRank) {
            "S" -> "As an S-RANK Hunter, you've reached the pinnacle of hunter society. You are among the elite few who stand at the top. The strongest monsters now fear your name!"
            "A" -> "As an A-RANK Hunter, you've joined the ranks of the most powerful hunters. Only the elite few reach this level. Greater challenges and rewards await you!"
            "B" -> "As a B-RANK Hunter, you've proven your exceptional abilities. You're now recognized as a formidable force in the hunter world. Continue your ascension!"
            "C" -> "As a C-RANK Hunter, you've demonstrated significant growth. Your power is now acknowledged by the Hunter Association. Keep pushing your limits!"
            "D" -> "As a D-RANK Hunter, you've risen above the beginners. Your journey is just starting, but you've shown great potential. Greater challenges await!"
            else -> "As an E-RANK Hunter, you've taken your first steps on the path to greatness. Every hunter starts somewhere - your journey to the top begins now!"
        }
        
        descriptionText.text = description
        
        // Apply pulse animation to new rank
        val pulseAnimation = ScaleAnimation(
            0.5f, 1.0f, 0.5f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        // Scales the new rank from half size to full size about its centre over 1000 ms. Because
        // repeatCount is 1 with REVERSE, it then shrinks back once, 2000 ms in all.
        pulseAnimation.duration = 1000
        pulseAnimation.repeatMode = Animation.REVERSE
        pulseAnimation.repeatCount = 1
        newRankText.startAnimation(pulseAnimation)
        
        // Set up continue button
        continueButton.setOnClickListener {
            dialog.dismiss()
        }
        
        // Show the dialog
        dialog.show()
    }
    
    // Method to show the dialog for adding a new quest
    private fun showAddQuestDialog() {
        // Admin-only entry point: the quests header listener checks isCurrentUserAdmin before
        // opening it.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_add_quest)

        // Set dialog background to transparent for rounded corners to show
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val titleInput = dialog.findViewById<EditText>(R.id.et_quest_title)
        val descriptionInput = dialog.findViewById<EditText>(R.id.et_quest_description)
        val expInput = dialog.findViewById<EditText>(R.id.et_quest_exp)
        val cancelButton = dialog.findViewById<Button>(R.id.btn_cancel)
        val addButton = dialog.findViewById<Button>(R.id.btn_add_quest)

        cancelButton.setOnClickListener {
            dialog.dismiss()
        }

        addButton.setOnClickListener {
            // Inputs are trimmed, so a title of only spaces counts as empty.
            val title = titleInput.text.toString().trim()
            val description = descriptionInput.text.toString().trim()
            val expText = expInput.text.toString().trim()

            if (title.isEmpty()) {
                Toast.makeText(this, "Please enter a quest title", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (description.isEmpty()) {
                Toast.makeText(this, "Please enter a quest description", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Default EXP to 100 if none specified or invalid
            val exp = if (expText.isEmpty()) 100 else try {
                // A blank or unparseable EXP becomes 100, for example "12abc" or a value too large
                // for an Int.
                expText.toInt()
            } catch (e: NumberFormatException) {
                100
            }

            // Disable button to prevent multiple clicks
            addButton.isEnabled = false
            // Disabled while createQuest runs so one tap creates one quest; the callback
            // re-enables it whatever the result.
            addButton.text = "ADDING..."

            firebaseManager.createQuest(title, description, exp) { success, message ->
                runOnUiThread {
                    addButton.isEnabled = true
                    addButton.text = "ADD QUEST"

                    // Only success closes the dialog and reloads the list; on failure the inputs
                    // stay for another try.
                    if (success) {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        // Reload quests
                        loadQuestsData()
                    } else {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Show the dialog
        dialog.show()
    }
    
    /**
     * Fixed help text in a dialog 90% wide and 80% high, for example 972 × 1920 px on a 1080 ×
     * 2400 screen.
     */
    private fun showStreakInfoDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_info)

        // Set background to transparent for rounded corners
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Get screen dimensions
        val displayMetrics = resources.displayMetrics
        val width = (displayMetrics.widthPixels * 0.9).toInt() // 90% of screen width
        val height = (displayMetrics.heightPixels * 0.8).toInt() // 80% of screen height
        dialog.window?.setLayout(width, height)

        // Set content
        val infoText = dialog.findViewById<TextView>(R.id.info_text)
        infoText.text = "STREAK SYSTEM INFO:\n\n" +
                "• Each day has 4 challenges\n" +
                "• Complete at least 1 challenge per day to increase your streak\n" +
                "• Challenges reset at midnight\n" +
                "• If you miss a day, your streak resets to 0\n" +
                "• Longer streaks are highlighted with special colors\n" +
                "• 7+ days streak: Gold\n" +
                "• 3+ days streak: Blue\n\n" +
                "REWARD SYSTEM:\n\n" +
                "• Daily rewards increase by 2.5% for each day since account creation\n" +
                "• The formula is: Base Reward × 1.025^(days since start)\n" +
                "• Example: After 30 days, rewards are increased by about 110%"

        // Set close button click listener
        val closeButton = dialog.findViewById<Button>(R.id.btn_close)
        closeButton.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }
    
    /**
     * Same dialog frame as the streak help, with the per-level EXP filled in from the cached
     * record.
     */
    private fun showLevelRankInfoDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_info)

        // Set background to transparent for rounded corners
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Get screen dimensions
        val displayMetrics = resources.displayMetrics
        val width = (displayMetrics.widthPixels * 0.9).toInt() // 90% of screen width
        val height = (displayMetrics.heightPixels * 0.8).toInt() // 80% of screen height
        dialog.window?.setLayout(width, height)

        // Set content
        val infoText = dialog.findViewById<TextView>(R.id.info_text)
        // Falls back to level 1, and so to 100 EXP, until userData is loaded; at level 7 the text
        // says 700.
        val currentLevel = userData?.level ?: 1
        val expNeeded = 100 * currentLevel
        
        infoText.text = "LEVEL & RANK SYSTEM INFO:\n\n" +
                "• Complete challenges and quests to earn EXP\n" +
                "• Level up when your EXP bar is full\n" +
                "• Each level requires $expNeeded EXP\n" +
                "• Your rank changes based on your level:\n\n" +
                "E-RANK: Level 1-10\n" +
                "D-RANK: Level 11-20\n" +
                "C-RANK: Level 21-35\n" +
                "B-RANK: Level 36-50\n" +
                "A-RANK: Level 51-75\n" +
                "S-RANK: Level 76-100\n\n" +
                "• Higher ranks unlock more difficult challenges\n" +
                "• Challenge difficulty increases with your level\n" +
                "• Daily rewards increase by 2.5% for each day since account creation"

        // Set close button click listener
        val closeButton = dialog.findViewById<Button>(R.id.btn_close)
        closeButton.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * The runnable asks whether the user is banned. If so, it logs out and jumps to MainActivity
     * with a cleared back stack; otherwise it reposts itself for another 60 s, but only while the
     * activity is still RESUMED.
     */
    private fun initBanCheckRunnable() {
        banCheckRunnable = Runnable {
            firebaseManager.isUserBanned { isBanned ->
                if (isBanned) {
                    // User is banned, log them out and redirect to login
                    firebaseManager.logoutUser()

                    // Logout happens in the callback itself, before this block; only the toast and
                    // the navigation run on the UI thread.
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            "Your account has been banned for violating our terms of service.",
                            Toast.LENGTH_LONG
                        ).show()

                        val intent = Intent(this, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    }
                } else if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    // Schedule next check; after a pause, onResume starts the checks again
                    handler.postDelayed(banCheckRunnable, BAN_CHECK_INTERVAL)
                }
            }
        }
    }
    
    /**
     * Admin tools that each write to the store and then reload; the EXP card listener opens it
     * only for admins. Changes start from the cached userData, so they build on the record as last
     * loaded.
     */
    private fun showAdminDebugDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_admin_debug)

        // Set dialog background to transparent for rounded corners
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Set dialog width to 90% of screen width
        val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
        dialog.window?.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT)

        val expInput = dialog.findViewById<EditText>(R.id.et_exp_amount)
        val addExpButton = dialog.findViewById<Button>(R.id.btn_add_exp)
        val generateNextDayButton = dialog.findViewById<Button>(R.id.btn_generate_next_day_challenges)
        val resetStatsButton = dialog.findViewById<Button>(R.id.btn_reset_stats)
        val manageUsersButton = dialog.findViewById<Button>(R.id.btn_manage_users)
        val closeButton = dialog.findViewById<Button>(R.id.btn_close)
        
        // Get rank buttons
        val rankEButton = dialog.findViewById<Button>(R.id.btn_rank_e)
        val rankDButton = dialog.findViewById<Button>(R.id.btn_rank_d)
        val rankCButton = dialog.findViewById<Button>(R.id.btn_rank_c)
        val rankBButton = dialog.findViewById<Button>(R.id.btn_rank_b)
        val rankAButton = dialog.findViewById<Button>(R.id.btn_rank_a)
        val rankSButton = dialog.findViewById<Button>(R.id.btn_rank_s)

        addExpButton.setOnClickListener {
            val expAmount = expInput.text.toString().trim()
            if (expAmount.isEmpty()) {
                Toast.makeText(this, "Please enter an EXP amount", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            try {
                // toInt throws NumberFormatException for non-numbers, which is caught below. The
                // new total starts from the cached userData: 250 cached plus 100 entered writes
                // 350.
                val addedExp = expAmount.toInt()
                val currentExp = userData?.exp ?: 0
                val newExp = currentExp + addedExp

                val updates = hashMapOf<String, Any>(
                    "exp" to newExp
                )

                firebaseManager.updateUserData(updates) { success ->
                    runOnUiThread {
                        if (success) {
                            Toast.makeText(this, "Added $addedExp EXP", Toast.LENGTH_SHORT).show()
                            // loadUserData then runs updateUI, which applies any level-ups the new
                            // total allows.
                            loadUserData()
                            dialog.dismiss()
                        } else {
                            Toast.makeText(this, "Failed to add EXP", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: NumberFormatException) {
                Toast.makeText(this, "Please enter a valid number", Toast.LENGTH_SHORT).show()
            }
        }
        
        // Generation waits for a second confirm dialog, and both dialogs close only on success.
        generateNextDayButton.setOnClickListener {
            // Show confirmation dialog
            val confirmDialog = Dialog(this)
            confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            confirmDialog.setContentView(R.layout.dialog_confirm)
            confirmDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            
            val messageText = confirmDialog.findViewById<TextView>(R.id.confirm_text)
            messageText.text = "This will generate new challenges as if it's the next day. Current challenges will be replaced. Continue?"
            
            val cancelButton = confirmDialog.findViewById<Button>(R.id.btn_cancel)
            val confirmButton = confirmDialog.findViewById<Button>(R.id.btn_confirm)
            
            cancelButton.setOnClickListener {
                confirmDialog.dismiss()
            }
            
            confirmButton.setOnClickListener {
                Toast.makeText(this, "Generating new challenges...", Toast.LENGTH_SHORT).show()
                
                firebaseManager.generateNextDayChallenges { success ->
                    runOnUiThread {
                        if (success) {
                            Toast.makeText(this, "New challenges generated successfully", Toast.LENGTH_SHORT).show()
                            
                            // Refresh the challenges view after a slight delay
                            Handler(Looper.getMainLooper()).postDelayed({
                                // Challenges reload 500 ms after success, posted on a separate
                                // main-looper Handler.
                                loadDailyChallenges()
                            }, 500)
                            
                            confirmDialog.dismiss()
                            dialog.dismiss()
                        } else {
                            Toast.makeText(this, "Failed to generate new challenges", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            
            confirmDialog.show()
        }
        
        // Set up rank buttons
        val rankButtons = mapOf(
            rankEButton to "E",
            rankDButton to "D",
            rankCButton to "C",
            rankBButton to "B",
            rankAButton to "A",
            rankSButton to "S"
        )
        
        // Each button sets its rank and the first level of that tier (E 1, D 11, C 21, B 36, A 51,
        // S 76) and leaves exp as it is. Choosing the current rank only shows a toast; "E" is
        // assumed when nothing is cached.
        rankButtons.forEach { (button, rank) ->
            button.setOnClickListener {
                // Check if we're actually changing rank
                val currentRank = userData?.rank ?: "E"
                if (rank != currentRank) {
                    // Calculate level based on rank
                    val level = when (rank) {
                        "S" -> 76
                        "A" -> 51
                        "B" -> 36
                        "C" -> 21
                        "D" -> 11
                        else -> 1 // E rank starts at level 1
                    }
                    
                    // Update user data
                    val updateData = hashMapOf<String, Any>(
                        "rank" to rank,
                        "level" to level
                    )
                    
                    // On success the rank-up dialog shows the old and new ranks, even when the new
                    // rank is lower.
                    firebaseManager.updateUserData(updateData) { success ->
                        runOnUiThread {
                            if (success) {
                                Toast.makeText(this, "Rank changed to $rank", Toast.LENGTH_SHORT).show()
                                
                                // Show rank up dialog to simulate rank up effect
                                showRankUpDialog(currentRank, rank)
                                
                                // Refresh user data
                                loadUserData()
                                
                                // Refresh challenges to update difficulty percentage
                                loadDailyChallenges()
                                
                                dialog.dismiss()
                            } else {
                                Toast.makeText(this, "Failed to change rank", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, "User is already $rank rank", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // After confirmation, one write resets four fields at once.
        resetStatsButton.setOnClickListener {
            // Show confirmation dialog
            val confirmDialog = Dialog(this)
            confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            confirmDialog.setContentView(R.layout.dialog_confirm)

            // Set dialog background to transparent
            confirmDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val confirmText = confirmDialog.findViewById<TextView>(R.id.confirm_text)
            confirmText.text = "Are you sure you want to reset all stats? This will set level to 1, EXP to 0, rank to E, and streak to 0."

            val cancelButton = confirmDialog.findViewById<Button>(R.id.btn_cancel)
            val confirmButton = confirmDialog.findViewById<Button>(R.id.btn_confirm)

            cancelButton.setOnClickListener {
                confirmDialog.dismiss()
            }

            confirmButton.setOnClickListener {
                // Sets level 1, EXP 0, rank E and streak 0; other fields are not touched.
                val resetData = hashMapOf<String, Any>(
                    "level" to 1,
                    "exp" to 0,
                    "rank" to "E",
                    "streak" to 0
                )

                firebaseManager.updateUserData(resetData) { success ->
                    runOnUiThread {
                        if (success) {
                            Toast.makeText(this, "Stats reset successfully", Toast.LENGTH_SHORT).show()
                            loadUserData()
                            
                            // Refresh challenges to update difficulty percentage
                            loadDailyChallenges()
                            
                            confirmDialog.dismiss()
                            dialog.dismiss()
                        } else {
                            Toast.makeText(this, "Failed to reset stats", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            confirmDialog.show()
        }
        
        // Set up manage users button
        manageUsersButton.setOnClickListener {
            // Show user management dialog
            showUserManagementDialog()
        }

        closeButton.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }
    
    /**
     * Lists every user with a search box. The adapter and the search watcher are attached only
     * after getAllUsers answers, and the watcher gets the adapter plus the full unfiltered list.
     */
    private fun showUserManagementDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_user_management)

        // Set window background to transparent for rounded corners
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Set dialog width to 90% of screen width
        val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
        dialog.window?.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT)

        val searchEditText = dialog.findViewById<EditText>(R.id.et_search_user)
        val usersRecyclerView = dialog.findViewById<RecyclerView>(R.id.rv_users)
        val progressBar = dialog.findViewById<ProgressBar>(R.id.progress_bar)
        val closeButton = dialog.findViewById<Button>(R.id.btn_close)
        
        // Setup RecyclerView
        usersRecyclerView.layoutManager = LinearLayoutManager(this)
        
        // Load all users
        progressBar.visibility = View.VISIBLE
        
        firebaseManager.getAllUsers { users ->
            val adapter = UserManagementAdapter(users.toMutableList(), firebaseManager)
            runOnUiThread {
                usersRecyclerView.adapter = adapter
                progressBar.visibility = View.GONE
                
                // Setup search functionality
                searchEditText.addTextChangedListener(UserSearchWatcher(adapter, users))
            }
        }

        closeButton.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }
    
    // Adapter for user management
    inner class UserManagementAdapter(
        private var users: List<UserData>,
        private val firebaseManager: FirebaseManager
    ) : RecyclerView.Adapter<UserManagementAdapter.ViewHolder>() {
        
        /**
         * Used only to find a user's document id by email before calling setUserAsAdmin.
         */
        private val db = FirebaseFirestore.getInstance()

        /**
         * Looks up the row's four views once per holder, so each bind only sets text.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val emailTextView: TextView = view.findViewById(R.id.tv_user_email)
            val usernameTextView: TextView = view.findViewById(R.id.tv_username)
            val adminStatusTextView: TextView = view.findViewById(R.id.tv_admin_status)
            val toggleAdminButton: Button = view.findViewById(R.id.btn_toggle_admin)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_user, parent, false)
            return ViewHolder(view)
        }

        /**
         * The label, its colour and the button text all follow the row's current isAdmin value.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val user = users[position]
            
            holder.emailTextView.text = user.email
            holder.usernameTextView.text = user.username
            
            // Show admin status
            if (user.isAdmin) {
                holder.adminStatusTextView.text = "Admin: Yes"
                holder.adminStatusTextView.setTextColor(Color.parseColor("#4DFFFF"))
                holder.toggleAdminButton.text = "REMOVE ADMIN"
            } else {
                holder.adminStatusTextView.text = "Admin: No"
                holder.adminStatusTextView.setTextColor(Color.parseColor("#FF5555"))
                holder.toggleAdminButton.text = "MAKE ADMIN"
            }
            
            // Toggle admin button click listener
            holder.toggleAdminButton.setOnClickListener {
                Toast.makeText(this@HomeActivity, "Updating admin status...", Toast.LENGTH_SHORT).show()

                // Get user document ID by query
                db.collection("users")
                    .whereEqualTo("email", user.email)
                    .get()
                    .addOnSuccessListener { documents ->
                        if (!documents.isEmpty) {
                            // When several documents share the email, only the first one is used.
                            val userId = documents.documents[0].id
                            // The new value is the opposite of the row's isAdmin as captured at
                            // bind time.
                            firebaseManager.setUserAsAdmin(userId, !user.isAdmin) { success ->
                                runOnUiThread {
                                    if (success) {
                                        // Update local user data
                                        val updatedUser = user.copy(isAdmin = !user.isAdmin)
                                        // The list is copied with the one changed entry and the
                                        // row is rebound, so the label and button flip without a
                                        // refetch.
                                        users = users.toMutableList().apply { this[position] = updatedUser }
                                        notifyItemChanged(position)

                                        val action = if (updatedUser.isAdmin) "added as admin" else "removed from admin"
                                        Toast.makeText(this@HomeActivity, "${user.username} $action", Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(this@HomeActivity, "Failed to update admin status", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(this@HomeActivity, "User not found", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    .addOnFailureListener { e ->
                        runOnUiThread {
                            Toast.makeText(this@HomeActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
            }
        }

        override fun getItemCount() = users.size
        
        /**
         * Swaps in a new list and rebinds every row.
         */
        fun updateUsers(newUsers: List<UserData>) {
            users = newUsers
            notifyDataSetChanged()
        }
    }
    
    /**
     * Decodes the rank picture in two passes: the first reads only its size, and the second
     * decodes at a reduced scale so it comes out near 300 × 300. Any exception falls back to the E
     * picture.
     */
    private fun loadRankImageSafely(imageView: ImageView, rankDrawable: Int) {
        try {
            // Decode bitmap with BitmapFactory instead of using setImageResource
            val options = BitmapFactory.Options()

            // First decode with inJustDecodeBounds=true to check dimensions
            options.inJustDecodeBounds = true
            // Each pass opens its own stream, because the bounds pass has already read through
            // this one.
            val boundsStream = resources.openRawResource(rankDrawable)
            BitmapFactory.decodeStream(boundsStream, null, options)
            boundsStream.close()

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, 300, 300)

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            val bitmapStream = resources.openRawResource(rankDrawable)
            val bitmap = BitmapFactory.decodeStream(bitmapStream, null, options)
            bitmapStream.close()
            imageView.setImageBitmap(bitmap)
        } catch (e: Exception) {
            Log.e("HomeActivity", "Error loading rank image: ${e.message}")
            imageView.setImageResource(R.drawable.e_rank)
        }
    }

    /**
     * Doubles the factor while both half-sides divided by it still reach the requested size.
     * Example: 1200 × 1200 with 300 × 300 gives halves of 600; 600/1 and 600/2 pass and 600/4 =
     * 150 fails, so the result is 4 and the picture decodes at 300 × 300. A 500 × 500 image keeps
     * 1, since 250 < 300.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Refreshes only the streak, EXP and rank labels from a new fetch. It leaves userData, the
     * progress bar and the level-up check alone.
     */
    fun refreshUserData() {
        firebaseManager.getUserData { user ->
            if (user != null) {
                runOnUiThread {
                    // Update UI with fresh data
                    val streakValue = findViewById<TextView>(R.id.streak_value)
                    streakValue.text = user.streak.toString()
                    if (user.streak >= 7) {
                        streakValue.setTextColor(Color.parseColor("#FFD700"))
                    } else if (user.streak >= 3) {
                        streakValue.setTextColor(Color.parseColor("#4DFFFF"))
                    } else {
                        streakValue.setTextColor(Color.parseColor("#B2DFEE"))
                    }

                    // Also update other user data
                    val expValue = findViewById<TextView>(R.id.exp_value)
                    val rankValue = findViewById<TextView>(R.id.rank_value)
                    expValue.text = user.exp.toString()
                    rankValue.text = user.rank
                }
            }
        }
    }
}
