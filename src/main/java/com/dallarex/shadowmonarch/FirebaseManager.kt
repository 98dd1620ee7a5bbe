/*
 * Wraps Firebase Authentication and Cloud Firestore for a fitness game. It covers sign-up and
 * sign-in with a ban check, user profile reads and merged writes, quests, and per-user daily
 * exercise challenges that drive EXP, levels, ranks and streaks. One process-wide instance,
 * reached through getInstance, creates the auth and database clients on first use, and every
 * operation reports back through a callback instead of a return value. Most flows read the
 * signed-in user from auth and then chain Firestore reads and writes under users/{uid}, with
 * getUserData and updateUserData as the shared read and merge-write steps. Daily challenges pass
 * through a check, deactivation of the old set, a reward lookup and four parallel writes, whose
 * shared success and failure counters decide when the caller hears back.
 */
package com.dallarex.shadowmonarch

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import java.util.Calendar
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlin.math.pow

/**
 * The constructor is private, so instances come only from getInstance; the stored context is used
 * only by the init block.
 */
class FirebaseManager private constructor(private val context: Context?) {

    /**
     * Log tag for every message here; the companion listeners read it through manager.TAG.
     */
    private val TAG = "FirebaseManager"

    /**
     * Holds the singleton and the two static success listeners used when a batch of challenge
     * documents is written.
     */
    companion object {
        @Volatile
        private var INSTANCE: FirebaseManager? = null

        /**
         * Double-checked locking: the fast path returns an existing instance without locking, and
         * only a null triggers the lock and a second check, so two racing first calls still build
         * one manager. The context matters only on the call that creates the instance; later calls
         * ignore it, so the first caller decides whether FirebaseInitializer runs.
         */
        fun getInstance(context: Context? = null): FirebaseManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: FirebaseManager(context).also { INSTANCE = it }
            }
        }

        /** Success listener of each challenge written by generateDailyChallenges (ChallengeCreatedListener). */
        @JvmStatic
        fun onChallengeCreated(manager: FirebaseManager, challenge: ChallengeData, successfulOperations: Ref.IntRef, failedOperations: Ref.IntRef,
                     challenges: List<*>, onComplete: (Boolean) -> Unit, result: Void?): Any {
            Log.d(manager.TAG, "Successfully created challenge: ${challenge.title}")
            // The counters are IntRef boxes shared with the failure listeners of the same batch,
            // so both sides add to one tally.
            successfulOperations.element++
            if (successfulOperations.element + failedOperations.element == challenges.size) {
                Log.d(manager.TAG, "All challenges created successfully: ${successfulOperations.element}")
                onComplete(failedOperations.element == 0)
            }
            return Unit
        }

        /** Success listener of each challenge written by generateNextDayChallenges (NextDayChallengeAddedListener). */
        @JvmStatic
        fun onNextDayChallengeAdded(manager: FirebaseManager, challenge: ChallengeData, successCount: Ref.IntRef, failureCount: Ref.IntRef,
                     challenges: List<*>, onComplete: (Boolean) -> Unit, result: Void?): Any {
            Log.d(manager.TAG, "Successfully added challenge: ${challenge.title}")
            // Counts into the IntRef boxes created by generateNextDayChallenges, which its failure
            // listener also increments.
            successCount.element++
            if (successCount.element + failureCount.element == challenges.size) {
                Log.d(manager.TAG, "All challenges added: ${successCount.element} successful, ${failureCount.element} failed")
                onComplete(failureCount.element == 0)
            }
            return Unit
        }
    }

    /**
     * FirebaseInitializer runs only when a context was given to the first getInstance call; a null
     * context skips it.
     */
    init {
        context?.let { FirebaseInitializer.initialize(it) }
    }

    /**
     * Created on first use rather than at construction. A failure is logged and rethrown, and
     * because lazy does not cache a thrown exception, the next access tries again.
     */
    private val auth: FirebaseAuth by lazy {
        try {
            FirebaseAuth.getInstance()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting FirebaseAuth instance", e)
            throw e
        }
    }

    /**
     * Same lazy, log-and-rethrow pattern as auth, for the Firestore client.
     */
    private val db: FirebaseFirestore by lazy {
        try {
            FirebaseFirestore.getInstance()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting FirebaseFirestore instance", e)
            throw e
        }
    }

    fun isUserLoggedIn(): Boolean {
        return auth.currentUser != null
    }

    fun getCurrentUser(): FirebaseUser? {
        return auth.currentUser
    }

    /**
     * Falls back from display name to email to a fixed label, so it returns a non-null string even
     * when nobody is signed in.
     */
    fun getCurrentUserDisplayName(): String {
        val user = auth.currentUser
        return user?.displayName ?: user?.email ?: "Hunter"
    }

    /**
     * Creates the auth account first, then writes the starting profile under users/{uid}. The
     * callback reports true only when both steps succeed; if the profile write fails, the account
     * still exists in auth and the message says so.
     */
    fun registerUser(
        email: String,
        password: String,
        username: String,
        context: Context,
        onComplete: (Boolean, String) -> Unit
    ) {
        try {
            auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val user = auth.currentUser
                        // Starting profile: level 1, 0 EXP, rank E, streak 0, not an admin. These
                        // field names are the ones that the level, rank, streak and admin logic
                        // below reads and merges into.
                        val userData = hashMapOf(
                            "email" to email,
                            "username" to username,
                            "level" to 1,
                            "exp" to 0,
                            "rank" to "E",
                            "streak" to 0,
                            "createdAt" to System.currentTimeMillis(),
                            "isAdmin" to false
                        )

                        // The profile is keyed by the auth uid, the same key every later lookup in
                        // this class uses.
                        user?.let {
                            db.collection("users").document(it.uid)
                                .set(userData)
                                .addOnSuccessListener {
                                    Log.d(TAG, "User document created successfully")
                                    onComplete(true, "Account created successfully")
                                }
                                .addOnFailureListener { e ->
                                    Log.e(TAG, "Error creating user document", e)
                                    onComplete(false, "Account created but failed to save user data")
                                }
                        }
                    } else {
                        Log.e(TAG, "Registration failed", task.exception)
                        onComplete(false, task.exception?.message ?: "Registration failed")
                    }
                }
        } catch (e: Exception) {
            // Reached when a call throws before any task exists, for example if the lazy auth
            // getter fails; the caller still gets a result.
            Log.e(TAG, "Exception during registration", e)
            onComplete(false, "Registration failed: ${e.message}")
        }
    }

    /**
     * Signs in, then reads the profile to enforce the ban flag before reporting success. A banned
     * user and a failed ban lookup are both signed out again, so a true result leaves a user
     * signed in whose profile is either unbanned or absent.
     */
    fun loginUser(
        email: String,
        password: String,
        context: Context,
        onComplete: (Boolean, String) -> Unit
    ) {
        try {
            auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val currentUser = auth.currentUser
                        if (currentUser != null) {
                            db.collection("users").document(currentUser.uid)
                                .get()
                                .addOnSuccessListener { document ->
                                    if (document != null && document.exists()) {
                                        // A missing isBanned field counts as not banned.
                                        val isBanned = document.getBoolean("isBanned") ?: false
                                        if (isBanned) {
                                            auth.signOut()
                                            Log.d(TAG, "Banned user attempted to login: ${currentUser.uid}")
                                            onComplete(false, "Your account has been banned for violating our terms of service.")
                                        } else {
                                            Log.d(TAG, "Login successful")
                                            onComplete(true, "Login successful")
                                        }
                                    } else {
                                        // With no profile document there is no ban flag to read,
                                        // so the login is reported as successful.
                                        Log.d(TAG, "No user document found, creating one")
                                        onComplete(true, "Login successful")
                                    }
                                }
                                .addOnFailureListener { e ->
                                    Log.e(TAG, "Error checking ban status", e)
                                    // Signing out when the ban lookup fails keeps a user whose ban
                                    // state is unknown from staying signed in.
                                    auth.signOut()
                                    onComplete(false, "Error verifying account status. Please try again.")
                                }
                        } else {
                            Log.e(TAG, "Login successful but user is null")
                            onComplete(false, "Login error. Please try again.")
                        }
                    } else {
                        Log.e(TAG, "Login failed", task.exception)
                        onComplete(false, task.exception?.message ?: "Login failed")
                    }
                }
        } catch (e: Exception) {
            Log.e(TAG, "Exception during login", e)
            onComplete(false, "Login failed: ${e.message}")
        }
    }

    fun logoutUser() {
        auth.signOut()
    }

    /**
     * Maps the signed-in user's profile into UserData. A signed-out user, a missing document and a
     * read failure all give null, so callers cannot tell these cases apart.
     */
    fun getUserData(onComplete: (UserData?) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            db.collection("users").document(user.uid)
                .get()
                .addOnSuccessListener { document ->
                    if (document != null && document.exists()) {
                        // toObject fills UserData from the document's fields by matching names.
                        val userData = document.toObject(UserData::class.java)
                        onComplete(userData)
                    } else {
                        Log.d(TAG, "No user data found")
                        onComplete(null)
                    }
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error getting user data", e)
                    onComplete(null)
                }
        } else {
            onComplete(null)
        }
    }

    /**
     * Reads every document in users, with no filter or limit, and maps each to UserData. On
     * failure the callback gets an empty list, the same result as an empty collection.
     */
    fun getAllUsers(onComplete: (List<UserData>) -> Unit) {
        try {
            db.collection("users")
                .get()
                .addOnSuccessListener { result ->
                    val users = mutableListOf<UserData>()
                    for (document in result) {
                        val userData = document.toObject(UserData::class.java)
                        users.add(userData)
                    }
                    Log.d(TAG, "Retrieved ${users.size} users for leaderboard")
                    onComplete(users)
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error getting all users", e)
                    onComplete(emptyList())
                }
        } catch (e: Exception) {
            Log.e(TAG, "Exception getting all users", e)
            onComplete(emptyList())
        }
    }

    /**
     * Merge-writes only the given keys into the signed-in user's profile and leaves all other
     * fields as they are; if the document does not exist, merge creates it with just these keys.
     * Every EXP, level, rank, streak and spam change below goes through here.
     */
    fun updateUserData(userData: Map<String, Any>, onComplete: (Boolean) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            db.collection("users").document(user.uid)
                .set(userData, SetOptions.merge())
                .addOnSuccessListener {
                    Log.d(TAG, "User data updated successfully")
                    onComplete(true)
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error updating user data", e)
                    onComplete(false)
                }
        } else {
            onComplete(false)
        }
    }

    /**
     * Returns only quests whose isActive is true, so quests switched off through
     * updateQuestActiveStatus drop out of the list.
     */
    fun getQuests(onComplete: (List<QuestData>) -> Unit) {
        try {
            db.collection("quests")
                .whereEqualTo("isActive", true)
                .get()
                .addOnSuccessListener { result ->
                    val quests = mutableListOf<QuestData>()
                    for (document in result) {
                        val questData = document.toObject(QuestData::class.java)
                        quests.add(questData)
                    }
                    Log.d(TAG, "Retrieved ${quests.size} quests")
                    onComplete(quests)
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error getting quests", e)
                    onComplete(emptyList())
                }
        } catch (e: Exception) {
            Log.e(TAG, "Exception getting quests", e)
            onComplete(emptyList())
        }
    }

    /**
     * Adds the quest's EXP, raises the level by at most one, then records the quest under
     * completedQuests. The profile write comes first; the message tells the caller which of the
     * two steps failed.
     */
    fun completeQuest(questId: String, expReward: Int, onComplete: (Boolean, String) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            getUserData { userData ->
                if (userData != null) {
                    val newExp = userData.exp + expReward
                    val updates = hashMapOf<String, Any>(
                        "exp" to newExp
                    )

                    val currentLevel = userData.level
                    // The level-up threshold is level × 100 of total EXP. For example, at level 3
                    // with 250 EXP, a 100 EXP reward gives 350 ≥ 300, so the level becomes 4. Only
                    // one level is added per call, even if the new total passes several
                    // thresholds.
                    if (newExp >= currentLevel * 100) {
                        updates["level"] = currentLevel + 1

                        val newLevel = currentLevel + 1
                        // This path handles only the E→D and D→C promotions; the higher ranks are
                        // granted in completeChallenge.
                        if (newLevel >= 10 && userData.rank == "E") {
                            updates["rank"] = "D"
                        } else if (newLevel >= 20 && userData.rank == "D") {
                            updates["rank"] = "C"
                        }
                    }

                    updateUserData(updates) { success ->
                        if (success) {
                            // The record's document id is the quest id, so completing the same
                            // quest twice overwrites one record instead of adding a second.
                            db.collection("users").document(user.uid)
                                .collection("completedQuests").document(questId)
                                .set(hashMapOf("questId" to questId, "completedAt" to System.currentTimeMillis()))
                                .addOnSuccessListener {
                                    Log.d(TAG, "Quest marked as completed")
                                    onComplete(true, "Quest completed! +$expReward EXP")
                                }
                                .addOnFailureListener { e ->
                                    Log.e(TAG, "Error marking quest as completed", e)
                                    onComplete(false, "Failed to mark quest as completed")
                                }
                        } else {
                            onComplete(false, "Failed to update EXP")
                        }
                    }
                } else {
                    onComplete(false, "Failed to get user data")
                }
            }
        } else {
            onComplete(false, "User not logged in")
        }
    }

    /**
     * The test is whether users/{uid}/completedQuests/{questId} exists; a read error and a
     * signed-out user both report false.
     */
    fun hasCompletedQuest(questId: String, onComplete: (Boolean) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            db.collection("users").document(user.uid)
                .collection("completedQuests").document(questId)
                .get()
                .addOnSuccessListener { document ->
                    onComplete(document.exists())
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error checking if quest is completed", e)
                    onComplete(false)
                }
        } else {
            onComplete(false)
        }
    }

    /**
     * document() makes the id on the client before any write, so the id can be stored inside the
     * document itself. New quests start active, which makes them visible to getQuests at once.
     */
    fun createQuest(title: String, description: String, expReward: Int = 100, onComplete: (Boolean, String) -> Unit) {
        try {
            val questDoc = db.collection("quests").document()
            val questId = questDoc.id

            val quest = hashMapOf(
                "id" to questId,
                "title" to title,
                "description" to description,
                "expReward" to expReward,
                "isActive" to true,
                "createdAt" to System.currentTimeMillis()
            )

            questDoc.set(quest)
                .addOnSuccessListener {
                    Log.d(TAG, "Quest created successfully with ID: $questId")
                    onComplete(true, "Quest created successfully")
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error creating quest", e)
                    onComplete(false, "Failed to create quest: ${e.message}")
                }
        } catch (e: Exception) {
            Log.e(TAG, "Exception creating quest", e)
            onComplete(false, "Exception creating quest: ${e.message}")
        }
    }

    /**
     * Firestore update, unlike set with merge, fails when the document does not exist, and the
     * callback then gets false.
     */
    fun updateQuestActiveStatus(questId: String, isActive: Boolean, onComplete: (Boolean) -> Unit) {
        try {
            db.collection("quests").document(questId)
                .update("isActive", isActive)
                .addOnSuccessListener {
                    Log.d(TAG, "Quest active status updated successfully")
                    onComplete(true)
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error updating quest active status", e)
                    onComplete(false)
                }
        } catch (e: Exception) {
            Log.e(TAG, "Exception updating quest active status", e)
            onComplete(false)
        }
    }

    /**
     * Changes isAdmin on any user's profile by id. Like the quest toggle it uses update, so a
     * missing profile makes it fail.
     */
    fun setUserAsAdmin(userId: String, isAdmin: Boolean, onComplete: (Boolean) -> Unit) {
        try {
            db.collection("users").document(userId)
                .update("isAdmin", isAdmin)
                .addOnSuccessListener {
                    Log.d(TAG, "User admin status updated successfully")
                    onComplete(true)
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error updating user admin status", e)
                    onComplete(false)
                }
        } catch (e: Exception) {
            Log.e(TAG, "Exception updating user admin status", e)
            onComplete(false)
        }
    }

    /**
     * Reads isAdmin from the signed-in user's profile. A missing field, a missing document, a read
     * error or no signed-in user all give false.
     */
    fun isCurrentUserAdmin(onComplete: (Boolean) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            db.collection("users").document(user.uid)
                .get()
                .addOnSuccessListener { document ->
                    if (document != null && document.exists()) {
                        val isAdmin = document.getBoolean("isAdmin") ?: false
                        onComplete(isAdmin)
                    } else {
                        onComplete(false)
                    }
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error checking if user is admin", e)
                    onComplete(false)
                }
        } else {
            onComplete(false)
        }
    }

    /**
     * Makes sure the day's challenges exist through checkAndGenerateDailyChallenges, then loads
     * the active ones. An expired, unfinished and unpenalized challenge triggers
     * applyChallengePenalty, but that runs in the background, so the returned list still holds the
     * challenge as it was read. Every failure path returns an empty list.
     */
    fun getDailyChallenges(onComplete: (List<ChallengeData>) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            Log.d(TAG, "Getting daily challenges for user: ${user.uid}")
            getUserData { userData ->
                if (userData != null) {
                    val userLevel = userData.level
                    Log.d(TAG, "User level: $userLevel")
                    // Generation must finish before the query runs, so freshly written challenges
                    // are included in the result.
                    checkAndGenerateDailyChallenges(userLevel) { generated ->
                        if (generated) {
                            Log.d(TAG, "Daily challenges checked/generated successfully")
                            db.collection("users").document(user.uid)
                                .collection("dailyChallenges")
                                .whereEqualTo("isActive", true)
                                .whereEqualTo("userId", user.uid)
                                .get()
                                .addOnSuccessListener { result ->
                                    val challenges = mutableListOf<ChallengeData>()
                                    if (!result.isEmpty) {
                                        Log.d(TAG, "Found ${result.size()} active challenges")
                                        val currentTime = System.currentTimeMillis()
                                        for (document in result) {
                                            val challenge = document.toObject(ChallengeData::class.java)
                                            // A deadline of 0 means no deadline, so only
                                            // challenges whose positive deadline is already in the
                                            // past are penalized.
                                            if (!challenge.isCompleted && challenge.deadline > 0 &&
                                                currentTime > challenge.deadline && !challenge.penaltyApplied) {
                                                Log.d(TAG, "Challenge deadline passed, applying penalty: ${challenge.id}")
                                                applyChallengePenalty(challenge.id)
                                            }
                                            challenges.add(challenge)
                                        }
                                        Log.d(TAG, "Retrieved ${challenges.size} daily challenges")
                                        onComplete(challenges)
                                    } else {
                                        Log.d(TAG, "No active challenges found for user")
                                        onComplete(emptyList())
                                    }
                                }
                                .addOnFailureListener { e ->
                                    Log.e(TAG, "Error getting daily challenges", e)
                                    onComplete(emptyList())
                                }
                        } else {
                            Log.e(TAG, "Failed to generate daily challenges")
                            onComplete(emptyList())
                        }
                    }
                } else {
                    Log.e(TAG, "Failed to get user data")
                    onComplete(emptyList())
                }
            }
        } else {
            Log.e(TAG, "User not authenticated")
            onComplete(emptyList())
        }
    }

    /**
     * Decides whether to create a new set. With no active challenges it defers to
     * checkLastCompletedChallenges. With active ones it generates only when every expired,
     * unfinished challenge is already marked penalized. A true result means the check ran, not
     * that anything was created.
     */
    private fun checkAndGenerateDailyChallenges(userLevel: Int, onComplete: (Boolean) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            db.collection("users").document(user.uid)
                .collection("dailyChallenges")
                .whereEqualTo("isActive", true)
                .whereEqualTo("userId", user.uid)
                .get()
                .addOnSuccessListener { result ->
                    if (result.isEmpty) {
                        // No active challenges means either a full set was finished today, or no
                        // set exists yet, or the last set ended on an earlier day.
                        checkLastCompletedChallenges(userLevel) { shouldGenerate ->
                            if (shouldGenerate) {
                                Log.d(TAG, "No active challenges found and time for new ones, generating new ones")
                                generateDailyChallenges(userLevel, onComplete)
                            } else {
                                Log.d(TAG, "All challenges completed today, waiting for next day")
                                onComplete(true)
                            }
                        }
                    } else {
                        val currentTime = System.currentTimeMillis()
                        var allCompleted = true
                        var hasUncompletedChallenges = false
                        // First pass: records whether any active challenge is unfinished and
                        // whether any unfinished one is past its deadline, and starts penalties
                        // for those not yet marked.
                        for (document in result) {
                            val challenge = document.toObject(ChallengeData::class.java)
                            if (!challenge.isCompleted) {
                                allCompleted = false
                                if (challenge.deadline > 0 && currentTime > challenge.deadline) {
                                    hasUncompletedChallenges = true
                                    if (!challenge.penaltyApplied) {
                                        applyChallengePenalty(challenge.id)
                                    }
                                }
                            }
                        }
                        // Every active challenge is completed, so no new set is made.
                        if (allCompleted) {
                            Log.d(TAG, "All challenges completed, waiting for next day")
                            onComplete(true)
                        } else if (hasUncompletedChallenges) {
                            // Second pass over the same snapshot. applyChallengePenalty is
                            // asynchronous, so any penalty started in the first pass still shows
                            // penaltyApplied false here. Generation therefore waits for a later
                            // call that sees every expired challenge marked.
                            var allExpiredChallengesProcessed = true
                            for (document in result) {
                                val challenge = document.toObject(ChallengeData::class.java)
                                if (!challenge.isCompleted && challenge.deadline > 0 && currentTime > challenge.deadline) {
                                    if (!challenge.penaltyApplied) {
                                        allExpiredChallengesProcessed = false
                                        break
                                    }
                                }
                            }
                            if (allExpiredChallengesProcessed) {
                                Log.d(TAG, "All expired challenges have penalties applied, generating new ones")
                                generateDailyChallenges(userLevel, onComplete)
                            } else {
                                Log.d(TAG, "Some expired challenges still need penalties, keeping current challenges")
                                onComplete(true)
                            }
                        } else {
                            Log.d(TAG, "User has active incomplete challenges, keeping current challenges")
                            onComplete(true)
                        }
                    }
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error checking daily challenges", e)
                    onComplete(false)
                }
        } else {
            onComplete(false)
        }
    }

    /**
     * Answers whether a new set should be made. It returns false only when the four newest
     * completed challenges were all created since local midnight and the profile's last completion
     * is also today. An empty result, a read error or a missing profile all answer true, so any
     * doubt leads to generating.
     */
    private fun checkLastCompletedChallenges(userLevel: Int, onComplete: (Boolean) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            // Four is the size of one daily set, so with newest-first ordering this normally reads
            // the completions of the latest set.
            db.collection("users").document(user.uid)
                .collection("dailyChallenges")
                .whereEqualTo("isCompleted", true)
                .whereEqualTo("userId", user.uid)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(4)
                .get()
                .addOnSuccessListener { result ->
                    if (result.isEmpty) {
                        onComplete(true)
                    } else {
                        // todayMidnight is 00:00:00.000 of the current day in the device's default
                        // time zone.
                        val currentTime = System.currentTimeMillis()
                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = currentTime
                        calendar.set(Calendar.HOUR_OF_DAY, 0)
                        calendar.set(Calendar.MINUTE, 0)
                        calendar.set(Calendar.SECOND, 0)
                        calendar.set(Calendar.MILLISECOND, 0)
                        val todayMidnight = calendar.timeInMillis
                        calendar.add(Calendar.DAY_OF_MONTH, 1)
                        var createdToday = true
                        var challengeCount = 0
                        // Results are newest first, so the first challenge created before midnight
                        // ends the scan; createdToday stays true only if every challenge read is
                        // from today.
                        for (document in result) {
                            val challenge = document.toObject(ChallengeData::class.java)
                            challengeCount++
                            if (challenge.createdAt < todayMidnight) {
                                createdToday = false
                                break
                            }
                        }
                        // A full set of four challenges completed today waits for the next day
                        if (createdToday && challengeCount == 4) {
                            getUserData { userData ->
                                if (userData != null) {
                                    val lastChallengeCompletionTime = userData.lastChallengeCompletionTime
                                    // Example: a set finished at 10:00 today leaves
                                    // lastChallengeCompletionTime after midnight, so the answer is
                                    // false and no new set is made until the next day.
                                    if (lastChallengeCompletionTime < todayMidnight) {
                                        onComplete(true)
                                    } else {
                                        onComplete(false)
                                    }
                                } else {
                                    onComplete(true)
                                }
                            }
                        } else {
                            onComplete(true)
                        }
                    }
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error checking last completed challenges", e)
                    onComplete(true)
                }
        } else {
            onComplete(false)
        }
    }

    /**
     * Deactivates the current set, then builds four exercise challenges scaled by level. All four
     * share one start time, one deadline at the end of today and one EXP reward, and are written
     * in parallel. onComplete fires through whichever listener records the fourth outcome, and is
     * true only if all four writes succeeded.
     */
    private fun generateDailyChallenges(userLevel: Int, onComplete: (Boolean) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            deactivateOldChallenges { success ->
                if (success) {
                    Log.d(TAG, "Successfully deactivated old challenges, generating new ones")
                    // Worked example at level 11: the multiplier is 1.05^10 ≈ 1.629, so each
                    // exercise asks for floor(10 × 1.629) = 16 reps, and the run is 1.6 km.
                    val difficultyMultiplier = calculateDifficultyMultiplier(userLevel)
                    val situpCount = calculateExerciseCount(10, difficultyMultiplier)
                    val squatCount = calculateExerciseCount(10, difficultyMultiplier)
                    val pushupCount = calculateExerciseCount(10, difficultyMultiplier)
                    val runDistance = calculateRunningDistance(1.0, difficultyMultiplier)
                    val startTime = System.currentTimeMillis()
                    val deadlineCalendar = Calendar.getInstance()
                    deadlineCalendar.timeInMillis = startTime
                    // The deadline is 23:59:59.999 local time on the day generation runs.
                    deadlineCalendar.set(Calendar.HOUR_OF_DAY, 23)
                    deadlineCalendar.set(Calendar.MINUTE, 59)
                    deadlineCalendar.set(Calendar.SECOND, 59)
                    deadlineCalendar.set(Calendar.MILLISECOND, 999)
                    val deadline = deadlineCalendar.timeInMillis
                    // The reward grows 5% over the newest existing challenge's reward and is
                    // truncated: 25 → 26 → 27 (from 27.3) → 28 (from 28.35). With no earlier
                    // challenge, or a failed lookup, it starts at 25.
                    getPreviousDayReward { previousDayReward ->
                        val baseReward = if (previousDayReward > 0) {
                            (previousDayReward * 1.05).toInt()
                        } else {
                            25
                        }
                        Log.d(TAG, "Previous day reward: $previousDayReward, New base reward: $baseReward")
                        val situps = createChallenge("Situps", "Complete $situpCount situps", userLevel, startTime, deadline, user.uid, baseReward)
                        val squats = createChallenge("Squats", "Complete $squatCount squats", userLevel, startTime, deadline, user.uid, baseReward)
                        val pushups = createChallenge("Pushups", "Complete $pushupCount pushups", userLevel, startTime, deadline, user.uid, baseReward)
                        val running = createChallenge("Running", "Run ${runDistance}km", userLevel, startTime, deadline, user.uid, baseReward)
                        val challenges = listOf(situps, squats, pushups, running)
                        val successfulOperations = Ref.IntRef()
                        val failedOperations = Ref.IntRef()
                        // The four writes are not batched. Each has its own listeners, and the
                        // shared IntRef counters let whichever listener sees the last outcome call
                        // onComplete.
                        for (challenge in challenges) {
                            // document() gives each challenge a fresh id, which is also stored in
                            // the id field, so later lookups by challenge.id reach this document.
                            val challengeDoc = db.collection("users").document(user.uid)
                                .collection("dailyChallenges")
                                .document()
                            // The ChallengeData from createChallenge has an empty id. This map,
                            // not that object, is what gets stored, and it carries the real id.
                            val challengeData = hashMapOf(
                                "id" to challengeDoc.id,
                                "title" to challenge.title,
                                "description" to challenge.description,
                                "expReward" to challenge.expReward,
                                "isActive" to true,
                                "isCompleted" to false,
                                "createdAt" to System.currentTimeMillis(),
                                "level" to userLevel,
                                "startTime" to challenge.startTime,
                                "deadline" to challenge.deadline,
                                "userId" to user.uid,
                                "penaltyApplied" to false
                            )
                            Log.d(TAG, "Creating new challenge: ${challenge.title} with ID: ${challengeDoc.id}, reward: ${challenge.expReward}")
                            // On success, ChallengeCreatedListener receives the same counters,
                            // challenge list and callback that the failure branch below uses.
                            challengeDoc.set(challengeData)
                                .addOnSuccessListener(ChallengeCreatedListener(this, challenge, successfulOperations, failedOperations, challenges, onComplete)::invoke)
                                .addOnFailureListener { e ->
                                    Log.e(TAG, "Error creating challenge: ${challenge.title}", e)
                                    // The failure side increments the same IntRef that the success
                                    // listener reads, and applies the same completion test.
                                    failedOperations.element++
                                    if (successfulOperations.element + failedOperations.element == challenges.size) {
                                        Log.d(TAG, "Challenges creation completed with errors: ${failedOperations.element} failed")
                                        onComplete(failedOperations.element == 0)
                                    }
                                }
                        }
                    }
                } else {
                    Log.e(TAG, "Failed to deactivate old challenges")
                    onComplete(false)
                }
            }
        } else {
            Log.e(TAG, "User not logged in")
            onComplete(false)
        }
    }

    /**
     * Returns the expReward of the newest challenge by createdAt, whether it is active, completed
     * or penalized. It returns 0 when there is no challenge or the read fails.
     */
    private fun getPreviousDayReward(onComplete: (Int) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            db.collection("users").document(user.uid)
                .collection("dailyChallenges")
                .whereEqualTo("userId", user.uid)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(1)
                .get()
                .addOnSuccessListener { result ->
                    if (!result.isEmpty) {
                        // toObject on a document from this list may return null, which is treated
                        // the same as having no challenge.
                        val lastChallenge = result.documents[0].toObject(ChallengeData::class.java)
                        if (lastChallenge != null) {
                            onComplete(lastChallenge.expReward)
                        } else {
                            onComplete(0)
                        }
                    } else {
                        onComplete(0)
                    }
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error getting previous day reward", e)
                    onComplete(0)
                }
        } else {
            onComplete(0)
        }
    }

    /**
     * floor keeps counts whole and never rounds up: 10 × 1.629 gives 16.
     */
    private fun calculateExerciseCount(baseCount: Int, difficultyMultiplier: Double): Int {
        return floor(baseCount * difficultyMultiplier).toInt()
    }

    /**
     * Grows 5% per level above 1: level 1 gives 1.0 and level 11 gives about 1.629. The cap of 51
     * first applies at level 82, where 1.05^81 ≈ 52.0, so exercise counts stop growing at 510 reps
     * and the run at 51.0 km.
     */
    private fun calculateDifficultyMultiplier(userLevel: Int): Double {
        val multiplier = 1.05.pow((userLevel - 1).toDouble())
        return if (multiplier > 51.0) 51.0 else multiplier
    }

    /**
     * Formats with one decimal place in the default locale, so the separator follows the device:
     * 1.629 becomes "1.6".
     */
    private fun calculateRunningDistance(baseDistance: Double, difficultyMultiplier: Double): String {
        val distance = baseDistance * difficultyMultiplier
        return String.format("%.1f", distance)
    }

    /**
     * Builds an in-memory ChallengeData with an empty id and its own createdAt. The generators
     * copy its title, description, reward, start and deadline into the map they store.
     */
    private fun createChallenge(
        title: String,
        description: String,
        level: Int,
        startTime: Long,
        deadline: Long,
        userId: String,
        expReward: Int
    ): ChallengeData {
        return ChallengeData(
            id = "",
            title = title,
            description = description,
            expReward = expReward,
            isActive = true,
            isCompleted = false,
            createdAt = System.currentTimeMillis(),
            level = level,
            startTime = startTime,
            deadline = deadline,
            userId = userId,
            penaltyApplied = false
        )
    }

    /**
     * Sets isActive to false on every active challenge of the user, in parallel, and reports true
     * only when all updates succeeded. An empty set reports true at once, so generation can go
     * ahead for a user with no challenges.
     */
    private fun deactivateOldChallenges(onComplete: (Boolean) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            Log.d(TAG, "Attempting to deactivate old challenges")
            db.collection("users").document(user.uid)
                .collection("dailyChallenges")
                .whereEqualTo("isActive", true)
                .whereEqualTo("userId", user.uid)
                .get()
                .addOnSuccessListener { result ->
                    if (result.isEmpty) {
                        Log.d(TAG, "No active challenges found to deactivate")
                        onComplete(true)
                        return@addOnSuccessListener
                    }
                    Log.d(TAG, "Found ${result.size()} active challenges to deactivate")
                    // These counters live in the closure of the success listener and are shared by
                    // all update callbacks of this run; checkDeactivationComplete receives their
                    // current values after each change.
                    var successCount = 0
                    var failureCount = 0
                    val totalCount = result.size()
                    if (totalCount == 0) {
                        Log.d(TAG, "No challenges to deactivate")
                        onComplete(true)
                        return@addOnSuccessListener
                    }
                    for (document in result) {
                        val challengeId = document.id
                        Log.d(TAG, "Deactivating challenge: $challengeId")
                        // Updating through document.reference changes only the isActive field of
                        // each challenge.
                        document.reference.update("isActive", false)
                            .addOnSuccessListener {
                                Log.d(TAG, "Successfully deactivated challenge: $challengeId")
                                successCount++
                                checkDeactivationComplete(successCount, failureCount, totalCount, onComplete)
                            }
                            .addOnFailureListener { e ->
                                Log.e(TAG, "Error deactivating challenge: $challengeId", e)
                                failureCount++
                                checkDeactivationComplete(successCount, failureCount, totalCount, onComplete)
                            }
                    }
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error getting old challenges", e)
                    onComplete(false)
                }
        } else {
            Log.e(TAG, "User not logged in")
            onComplete(false)
        }
    }

    /**
     * Calls onComplete only when the last outstanding update reports. For example, with three
     * challenges, two successes and one failure report false.
     */
    private fun checkDeactivationComplete(successCount: Int, failureCount: Int, totalCount: Int, onComplete: (Boolean) -> Unit) {
        if (successCount + failureCount == totalCount) {
            Log.d(TAG, "Deactivation complete: $successCount successful, $failureCount failed out of $totalCount")
            onComplete(failureCount == 0)
        }
    }

    /**
     * Completes one challenge for the signed-in user and grants EXP. The callback carries success,
     * a message, whether the account was just banned, and the current spam count. Checks run in
     * this order: already completed, deadline passed, completion within 30 seconds of the previous
     * one. Only then is the challenge marked done and the profile updated.
     */
    fun completeChallenge(challengeId: String, onComplete: (Boolean, String, Boolean, Int) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            db.collection("users").document(user.uid)
                .collection("dailyChallenges").document(challengeId)
                .get()
                .addOnSuccessListener { challengeDoc ->
                    if (challengeDoc.exists()) {
                        val challengeData = challengeDoc.toObject(ChallengeData::class.java)
                        if (challengeData != null) {
                            // A completed challenge is rejected before any time check, so
                            // repeating a completion never grants EXP twice.
                            if (challengeData.isCompleted) {
                                onComplete(false, "Challenge already completed", false, 0)
                                return@addOnSuccessListener
                            }
                            val currentTime = System.currentTimeMillis()
                            // A past deadline is refused. The penalty starts only if it is not
                            // already marked, so repeated attempts do not stack it.
                            if (challengeData.deadline > 0 && currentTime > challengeData.deadline) {
                                if (!challengeData.penaltyApplied) {
                                    applyChallengePenalty(challengeId)
                                }
                                onComplete(false, "Challenge deadline has passed! -15 EXP penalty applied", false, 0)
                                return@addOnSuccessListener
                            }
                            getUserData { userData ->
                                if (userData != null) {
                                    val lastCompletionTime = userData.lastChallengeCompletionTime
                                    // Completions less than 30 seconds apart count as spam; the fifth in a row bans the account
                                    if (lastCompletionTime > 0 && (currentTime - lastCompletionTime) < 30000) {
                                        // Example: a previous completion at 10:00:00 and this one
                                        // at 10:00:20 are 20,000 ms apart, so this counts as spam;
                                        // at 10:00:31 it would pass. A lastCompletionTime of 0
                                        // means there has been no completion yet.
                                        val spamAttempts = userData.spamAttempts + 1
                                        val updates = hashMapOf("spamAttempts" to spamAttempts)
                                        // On the fifth spam attempt the ban is written. The user
                                        // is signed out only if that write succeeded, and the
                                        // third callback value tells the caller which case
                                        // happened.
                                        if (spamAttempts >= 5) {
                                            banUserAccount(user.uid) { banned ->
                                                if (banned) {
                                                    auth.signOut()
                                                    onComplete(false, "Your account has been banned for suspicious activity.", true, spamAttempts)
                                                } else {
                                                    onComplete(false, "Suspicious activity detected. This is your final warning.", false, spamAttempts)
                                                }
                                            }
                                        } else {
                                            updateUserData(updates) { success ->
                                                if (success) {
                                                    onComplete(false, "Don't try to fool the system and yourself!", false, spamAttempts)
                                                } else {
                                                    onComplete(false, "Error updating user data", false, spamAttempts)
                                                }
                                            }
                                        }
                                        // Returns from the getUserData lambda only, so a spam
                                        // attempt never marks the challenge complete.
                                        return@getUserData
                                    }
                                    // The challenge is marked completed and inactive before EXP is
                                    // computed, so it drops out of the active-challenge queries.
                                    db.collection("users").document(user.uid)
                                        .collection("dailyChallenges").document(challengeId)
                                        .update(mapOf(
                                            "isCompleted" to true,
                                            "isActive" to false
                                        ))
                                        .addOnSuccessListener {
                                            // The reward scales 2.5% per whole day since the
                                            // account was created. After 10 days, 1.025^10 ≈
                                            // 1.280, so a 26 EXP challenge pays floor(33.28) = 33.
                                            val daysSinceStart = calculateDaysSinceStart(userData.createdAt)
                                            val progressionMultiplier = 1.025.pow(daysSinceStart.toDouble())
                                            val progressedReward = (challengeData.expReward * progressionMultiplier).toInt()
                                            val newExp = userData.exp + progressedReward
                                            // lastChallengeCompletionTime feeds both the 30-second
                                            // spam check and checkLastCompletedChallenges; a valid
                                            // completion resets spamAttempts to 0.
                                            val updates = hashMapOf<String, Any>(
                                                "exp" to newExp,
                                                "lastActive" to System.currentTimeMillis(),
                                                "lastChallengeCompletionTime" to System.currentTimeMillis(),
                                                "spamAttempts" to 0
                                            )
                                            // A profile without lastActive falls back to
                                            // createdAt, so the first completion is measured from
                                            // the sign-up day.
                                            val lastActive = userData.lastActive ?: userData.createdAt
                                            val daysDifference = calculateDaysDifference(lastActive, System.currentTimeMillis())
                                            var newStreak = userData.streak
                                            // The streak grows when the last activity was on the
                                            // previous calendar day, or on the same day while the
                                            // streak is still 0. A same-day completion with a
                                            // running streak leaves it unchanged; gaps of two or
                                            // more days are reset by checkAndUpdateStreak.
                                            if (daysDifference == 1 || (daysDifference == 0 && userData.streak == 0)) {
                                                newStreak = userData.streak + 1
                                                updates["streak"] = newStreak
                                            }
                                            val currentLevel = userData.level
                                            // Uses the same level × 100 threshold as
                                            // completeQuest, one level at a time, with the level
                                            // held at 100 once it gets there.
                                            if (newExp >= currentLevel * 100) {
                                                val newLevel = if (currentLevel < 100) currentLevel + 1 else 100
                                                updates["level"] = newLevel
                                                // Ranks move one step per completion and only from
                                                // the rank just below: E→D at level 10, D→C at 20,
                                                // C→B at 40, B→A at 60, A→S at 80.
                                                if (newLevel >= 10 && userData.rank == "E") {
                                                    updates["rank"] = "D"
                                                } else if (newLevel >= 20 && userData.rank == "D") {
                                                    updates["rank"] = "C"
                                                } else if (newLevel >= 40 && userData.rank == "C") {
                                                    updates["rank"] = "B"
                                                } else if (newLevel >= 60 && userData.rank == "B") {
                                                    updates["rank"] = "A"
                                                } else if (newLevel >= 80 && userData.rank == "A") {
                                                    updates["rank"] = "S"
                                                }
                                            }
                                            updateUserData(updates) { success ->
                                                if (success) {
                                                    // The streak appears in the message only when this
                                                    // completion changed it.
                                                    if (updates.containsKey("streak")) {
                                                        onComplete(true, "Challenge completed! +${progressedReward} EXP, Streak: $newStreak", false, 0)
                                                    } else {
                                                        onComplete(true, "Challenge completed! +${progressedReward} EXP", false, 0)
                                                    }
                                                } else {
                                                    onComplete(false, "Failed to update EXP", false, 0)
                                                }
                                            }
                                        }
                                        .addOnFailureListener { e ->
                                            Log.e(TAG, "Error completing challenge", e)
                                            onComplete(false, "Error completing challenge", false, 0)
                                        }
                                } else {
                                    onComplete(false, "Failed to get user data", false, 0)
                                }
                            }
                        } else {
                            onComplete(false, "Challenge data is invalid", false, 0)
                        }
                    } else {
                        onComplete(false, "Challenge not found", false, 0)
                    }
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error getting challenge", e)
                    onComplete(false, "Error getting challenge", false, 0)
                }
        } else {
            onComplete(false, "User not authenticated", false, 0)
        }
    }

    /**
     * Counts whole 24-hour periods and truncates: 36 hours since creation gives 1, and so does 47
     * hours. A null timestamp gives 0.
     */
    private fun calculateDaysSinceStart(createdAtTimestamp: Long?): Int {
        if (createdAtTimestamp == null) return 0
        val currentTime = System.currentTimeMillis()
        val millisecondsSinceStart = currentTime - createdAtTimestamp
        val daysSinceStart = (millisecondsSinceStart / (24 * 60 * 60 * 1000)).toInt()
        return daysSinceStart
    }

    /**
     * Marks the profile banned, then records the id in bannedUsers. The first write alone decides
     * the result: loginUser reads isBanned from the profile, and isUserBanned also falls back to
     * it. Only a failure of that first write gives false.
     */
    private fun banUserAccount(userId: String, onComplete: (Boolean) -> Unit) {
        try {
            val userUpdates = hashMapOf<String, Any>(
                "isBanned" to true,
                "banReason" to "Excessive spam attempts detected",
                "bannedAt" to System.currentTimeMillis()
            )
            db.collection("users").document(userId)
                .update(userUpdates)
                .addOnSuccessListener {
                    Log.d(TAG, "User account marked as banned: $userId")
                    // This separate record is what isUserBanned checks first.
                    db.collection("bannedUsers").document(userId)
                        .set(hashMapOf(
                            "userId" to userId,
                            "bannedAt" to System.currentTimeMillis(),
                            "reason" to "Excessive spam attempts detected"
                        ))
                        .addOnSuccessListener {
                            Log.d(TAG, "User added to banned users collection: $userId")
                            onComplete(true)
                        }
                        .addOnFailureListener { e ->
                            Log.e(TAG, "Error adding user to banned users collection", e)
                            onComplete(true)
                        }
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error marking user account as banned", e)
                    onComplete(false)
                }
        } catch (e: Exception) {
            Log.e(TAG, "Exception banning user account", e)
            onComplete(false)
        }
    }

    /**
     * Checks the bannedUsers entry first. When it is absent or unreadable, isBanned in the profile
     * decides. Either source showing a ban gives true, and an unreadable profile gives false.
     */
    fun isUserBanned(onComplete: (Boolean) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            db.collection("bannedUsers").document(user.uid)
                .get()
                .addOnSuccessListener { document ->
                    if (document.exists()) {
                        onComplete(true)
                    } else {
                        // Reached only when no bannedUsers entry exists. A missing profile
                        // document makes getBoolean return null, which counts as not banned.
                        db.collection("users").document(user.uid)
                            .get()
                            .addOnSuccessListener { userDoc ->
                                val isBanned = userDoc.getBoolean("isBanned") ?: false
                                onComplete(isBanned)
                            }
                            .addOnFailureListener { e ->
                                Log.e(TAG, "Error checking user ban status", e)
                                onComplete(false)
                            }
                    }
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error checking banned users collection", e)
                    // A failed read of bannedUsers is not taken as a ban; the profile flag decides
                    // instead.
                    db.collection("users").document(user.uid)
                        .get()
                        .addOnSuccessListener { userDoc ->
                            val isBanned = userDoc.getBoolean("isBanned") ?: false
                            onComplete(isBanned)
                        }
                        .addOnFailureListener { e2 ->
                            Log.e(TAG, "Error checking user ban status", e2)
                            onComplete(false)
                        }
                }
        } else {
            onComplete(false)
        }
    }

    /**
     * Reports true only when at least four active challenges exist and every one of them is
     * completed; no active challenges gives false.
     */
    private fun checkAllChallengesCompleted(onComplete: (Boolean) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            db.collection("users").document(user.uid)
                .collection("dailyChallenges")
                .whereEqualTo("isActive", true)
                .whereEqualTo("userId", user.uid)
                .get()
                .addOnSuccessListener { result ->
                    if (result.isEmpty) {
                        Log.d(TAG, "No active challenges found when checking completion")
                        onComplete(false)
                        return@addOnSuccessListener
                    }
                    var completedCount = 0
                    var totalCount = 0
                    for (document in result) {
                        totalCount++
                        val isCompleted = document.getBoolean("isCompleted") ?: false
                        if (isCompleted) {
                            completedCount++
                        }
                    }
                    Log.d(TAG, "Challenge completion check: $completedCount/$totalCount completed")
                    // Example: 3 of 3 completed gives false because there are fewer than four,
                    // while 4 of 4 gives true.
                    onComplete(totalCount >= 4 && completedCount == totalCount)
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error checking challenge completion", e)
                    onComplete(false)
                }
        } else {
            onComplete(false)
        }
    }

    /**
     * Applies the inactivity rule. If the last active day is two or more calendar days back, the
     * streak resets, 100 EXP is removed, and level and rank may each drop one step; otherwise only
     * lastActive is refreshed. The second callback value says whether the penalty was applied.
     */
    fun checkAndUpdateStreak(onComplete: (Boolean, Boolean) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            getUserData { userData ->
                if (userData != null) {
                    val lastActive = userData.lastActive ?: userData.createdAt
                    val currentTime = System.currentTimeMillis()
                    val daysDifference = calculateDaysDifference(lastActive, currentTime)
                    // More than a day of inactivity resets the streak and costs EXP
                    if (daysDifference > 1) {
                        val penaltyExp = 100
                        // EXP never goes below 0: 60 EXP minus 100 gives 0.
                        val newExp = maxOf(0, userData.exp - penaltyExp)
                        var newLevel = userData.level
                        var newRank = userData.rank
                        val updates = hashMapOf<String, Any>(
                            "exp" to newExp,
                            "streak" to 0,
                            "lastActive" to currentTime
                        )
                        // The demotion threshold is (level − 1) × 100, the threshold crossed to
                        // reach the current level. For example, at level 5 with 450 EXP the
                        // penalty leaves 350 < 400, so the level becomes 4. At most one level is
                        // lost, and level 1 never drops.
                        if (newExp < (newLevel - 1) * 100 && newLevel > 1) {
                            newLevel -= 1
                            updates["level"] = newLevel
                            // A rank drops one step only when the new level falls below that
                            // rank's entry level, matching the promotion levels 10, 20, 40, 60 and
                            // 80.
                            if (newLevel < 10 && newRank == "D") {
                                newRank = "E"
                                updates["rank"] = newRank
                            } else if (newLevel < 20 && newRank == "C") {
                                newRank = "D"
                                updates["rank"] = newRank
                            } else if (newLevel < 40 && newRank == "B") {
                                newRank = "C"
                                updates["rank"] = newRank
                            } else if (newLevel < 60 && newRank == "A") {
                                newRank = "B"
                                updates["rank"] = newRank
                            } else if (newLevel < 80 && newRank == "S") {
                                newRank = "A"
                                updates["rank"] = newRank
                            }
                        }
                        updateUserData(updates) { success ->
                            onComplete(success, true)
                        }
                    } else {
                        // Refreshing lastActive here means a completeChallenge later the same day
                        // sees a difference of 0, and then leaves the streak unchanged unless it
                        // is 0.
                        val updates = hashMapOf<String, Any>(
                            "lastActive" to currentTime
                        )
                        updateUserData(updates) { success ->
                            onComplete(success, false)
                        }
                    }
                } else {
                    onComplete(false, false)
                }
            }
        } else {
            onComplete(false, false)
        }
    }

    /**
     * Compares calendar days in the default time zone. Both times are moved to their local
     * midnight before subtracting, and rounding absorbs 23- or 25-hour days around clock changes.
     * For example, 23:50 one day and 00:10 the next give 1. The result is negative when timestamp1
     * is later.
     */
    private fun calculateDaysDifference(timestamp1: Long, timestamp2: Long): Int {
        val date1 = Calendar.getInstance().apply {
            timeInMillis = timestamp1
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val date2 = Calendar.getInstance().apply {
            timeInMillis = timestamp2
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val diffInMillis = date2.timeInMillis - date1.timeInMillis
        return Math.round(diffInMillis / (24.0 * 60 * 60 * 1000)).toInt()
    }

    /**
     * Builds the same four challenges as generateDailyChallenges, but reads the level from the
     * profile itself and starts the set one minute in the future, also storing that start time as
     * createdAt. Because the deadline comes from the start time, a call at 23:59:30 produces a set
     * whose deadline is the end of the following day.
     */
    fun generateNextDayChallenges(onComplete: (Boolean) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            getUserData { userData ->
                if (userData != null) {
                    // The level comes from the profile read just before, since this public entry
                    // point is not given one.
                    val userLevel = userData.level
                    deactivateOldChallenges { success ->
                        if (success) {
                            Log.d(TAG, "Successfully deactivated old challenges, generating new ones")
                            val difficultyMultiplier = calculateDifficultyMultiplier(userLevel)
                            val situpCount = calculateExerciseCount(10, difficultyMultiplier)
                            val squatCount = calculateExerciseCount(10, difficultyMultiplier)
                            val pushupCount = calculateExerciseCount(10, difficultyMultiplier)
                            val runDistance = calculateRunningDistance(1.0, difficultyMultiplier)
                            getPreviousDayReward { previousDayReward ->
                                val baseReward = if (previousDayReward > 0) {
                                    (previousDayReward * 1.05).toInt()
                                } else {
                                    25
                                }
                                Log.d(TAG, "Previous day reward: $previousDayReward, New base reward: $baseReward")
                                // The start is one minute ahead, and the deadline below is taken
                                // from this instant, not from the current time.
                                val startTime = System.currentTimeMillis() + (60 * 1000)
                                val deadlineCalendar = Calendar.getInstance()
                                deadlineCalendar.timeInMillis = startTime
                                deadlineCalendar.set(Calendar.HOUR_OF_DAY, 23)
                                deadlineCalendar.set(Calendar.MINUTE, 59)
                                deadlineCalendar.set(Calendar.SECOND, 59)
                                deadlineCalendar.set(Calendar.MILLISECOND, 999)
                                val deadline = deadlineCalendar.timeInMillis
                                val situps = createChallenge("Situps", "Complete $situpCount situps", userLevel, startTime, deadline, user.uid, baseReward)
                                val squats = createChallenge("Squats", "Complete $squatCount squats", userLevel, startTime, deadline, user.uid, baseReward)
                                val pushups = createChallenge("Pushups", "Complete $pushupCount pushups", userLevel, startTime, deadline, user.uid, baseReward)
                                val running = createChallenge("Running", "Run ${runDistance}km", userLevel, startTime, deadline, user.uid, baseReward)
                                val challenges = listOf(situps, squats, pushups, running)
                                Log.d(TAG, "Created ${challenges.size} new challenges")
                                val successCount = Ref.IntRef()
                                val failureCount = Ref.IntRef()
                                for (challenge in challenges) {
                                    val challengeDoc = db.collection("users").document(user.uid)
                                        .collection("dailyChallenges")
                                        .document()
                                    // createdAt is the shared startTime, whereas
                                    // generateDailyChallenges stamps each write with the current
                                    // time. checkLastCompletedChallenges compares this value with
                                    // local midnight.
                                    val challengeData = hashMapOf(
                                        "id" to challengeDoc.id,
                                        "title" to challenge.title,
                                        "description" to challenge.description,
                                        "expReward" to challenge.expReward,
                                        "isActive" to true,
                                        "isCompleted" to false,
                                        "createdAt" to startTime,
                                        "level" to userLevel,
                                        "startTime" to challenge.startTime,
                                        "deadline" to challenge.deadline,
                                        "userId" to user.uid,
                                        "penaltyApplied" to false
                                    )
                                    Log.d(TAG, "Adding challenge: ${challenge.title} with reward: ${challenge.expReward}")
                                    // On success, NextDayChallengeAddedListener receives the same
                                    // counters, list and callback that the failure branch below
                                    // uses.
                                    challengeDoc.set(challengeData)
                                        .addOnSuccessListener(NextDayChallengeAddedListener(this, challenge, successCount, failureCount, challenges, onComplete)::invoke)
                                        .addOnFailureListener { e ->
                                            Log.e(TAG, "Error creating challenge: ${challenge.title}", e)
                                            failureCount.element++
                                            if (successCount.element + failureCount.element == challenges.size) {
                                                Log.d(TAG, "All challenges processed: ${successCount.element} successful, ${failureCount.element} failed")
                                                onComplete(failureCount.element == 0)
                                            }
                                        }
                                }
                            }
                        } else {
                            Log.e(TAG, "Failed to deactivate old challenges")
                            onComplete(false)
                        }
                    }
                } else {
                    Log.e(TAG, "Failed to get user data for generating challenges")
                    onComplete(false)
                }
            }
        } else {
            Log.e(TAG, "User not logged in")
            onComplete(false)
        }
    }

    /**
     * Reports nothing back to the caller. It first marks the challenge penalized and inactive, and
     * only after that write succeeds does it take 15 EXP in a transaction; if the marking fails,
     * no EXP is taken.
     */
    private fun applyChallengePenalty(challengeId: String) {
        val user = auth.currentUser
        if (user != null) {
            db.collection("users").document(user.uid)
                .collection("dailyChallenges").document(challengeId)
                .update(mapOf(
                    "penaltyApplied" to true,
                    "isActive" to false
                ))
                .addOnSuccessListener {
                    Log.d(TAG, "Challenge penalty marked as applied and challenge deactivated: $challengeId")
                    // A transaction, so penalties for several missed challenges at once each count
                    val userRef = db.collection("users").document(user.uid)
                    db.runTransaction { transaction ->
                        val userData = transaction.get(userRef).toObject(UserData::class.java)
                        // A missing profile leaves the transaction with no writes.
                        if (userData != null) {
                            val penaltyExp = 15
                            val newExp = maxOf(0, userData.exp - penaltyExp)
                            var newLevel = userData.level
                            var newRank = userData.rank
                            val updates = hashMapOf<String, Any>(
                                "exp" to newExp
                            )
                            // Example: level 3 with 210 EXP drops to 195, below (3 − 1) × 100 =
                            // 200, so the level becomes 2. The rank falls only if level 2 is under
                            // the current rank's entry level.
                            if (newExp < (newLevel - 1) * 100 && newLevel > 1) {
                                newLevel -= 1
                                updates["level"] = newLevel
                                if (newLevel < 10 && newRank == "D") {
                                    newRank = "E"
                                    updates["rank"] = newRank
                                } else if (newLevel < 20 && newRank == "C") {
                                    newRank = "D"
                                    updates["rank"] = newRank
                                } else if (newLevel < 40 && newRank == "B") {
                                    newRank = "C"
                                    updates["rank"] = newRank
                                } else if (newLevel < 60 && newRank == "A") {
                                    newRank = "B"
                                    updates["rank"] = newRank
                                } else if (newLevel < 80 && newRank == "S") {
                                    newRank = "A"
                                    updates["rank"] = newRank
                                }
                            }
                            // The merge keeps every other profile field as it was read.
                            transaction.set(userRef, updates, SetOptions.merge())
                        }
                    }.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Log.d(TAG, "Applied EXP penalty for missed challenge: -15 EXP")
                        } else {
                            Log.e(TAG, "Failed to apply EXP penalty for missed challenge")
                        }
                    }
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Error applying challenge penalty", e)
                }
        }
    }

    /**
     * Replaces the current set on demand, whatever its completion or deadlines. The reward looked
     * up here only feeds the log line; generateDailyChallenges repeats the deactivation and the
     * reward lookup itself and reports the final result.
     */
    fun forceRefreshChallenges(onComplete: (Boolean) -> Unit) {
        val user = auth.currentUser
        if (user != null) {
            getUserData { userData ->
                if (userData != null) {
                    val userLevel = userData.level
                    deactivateOldChallenges { success ->
                        if (success) {
                            getPreviousDayReward { previousDayReward ->
                                val baseReward = if (previousDayReward > 0) {
                                    (previousDayReward * 1.05).toInt()
                                } else {
                                    25
                                }
                                Log.d(TAG, "Force refresh - Previous reward: $previousDayReward, New base reward: $baseReward")
                                generateDailyChallenges(userLevel, onComplete)
                            }
                        } else {
                            onComplete(false)
                        }
                    }
                } else {
                    onComplete(false)
                }
            }
        } else {
            onComplete(false)
        }
    }
}
