/*
 * Compares a remotely configured version and flag against the installed build and, when the flag
 * is set and the remote version is newer, shows a dialog that cannot be dismissed and whose button
 * opens a configured link. A single lazily created instance wraps Firebase Remote Config and is
 * shared by every caller. initialize chains three asynchronous steps (settings, defaults, then
 * fetch and activate), and each step starts only after the one before it succeeds. checkForUpdates
 * runs its own fetchAndActivate, and the getters read whatever values are active when they are
 * called.
 */
package com.dallarex.shadowmonarch

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

/**
 * The constructor is private, so instances can only come from getInstance.
 */
class AppUpdateManager private constructor() {
    private val TAG = "AppUpdateManager"
    
    /**
     * Resolved on first access, so creating the manager does not touch Remote Config until a
     * method reads or writes a value.
     */
    private val remoteConfig: FirebaseRemoteConfig by lazy { Firebase.remoteConfig }
    
    companion object {
        // Remote Config keys
        private const val KEY_UPDATE_REQUIRED = "update_required"
        private const val KEY_CURRENT_VERSION = "current_version"
        private const val KEY_UPDATE_URL = "update_url"
        private const val KEY_UPDATE_MESSAGE = "update_message"
        private const val KEY_UPDATE_TITLE = "update_title"
        
        // Default values
        private const val DEFAULT_UPDATE_URL = "https://play.google.com/store/apps/details?id=com.dallarex.shadowmonarch"
        
        /**
         * Volatile makes a write to instance visible to other threads' unlocked first read in
         * getInstance.
         */
        @Volatile
        private var instance: AppUpdateManager? = null
        
        fun getInstance(): AppUpdateManager {
            // Double-checked locking: the first read skips the lock, and the recheck inside
            // synchronized stops two racing threads from both constructing an instance.
            return instance ?: synchronized(this) {
                instance ?: AppUpdateManager().also { instance = it }
            }
        }
    }
    
    /**
     * Initialize Remote Config with default values and fetch settings
     */
    fun initialize() {
        // The try only covers the synchronous calls; failures of the asynchronous tasks arrive in
        // the listeners, which log them.
        try {
            Log.d(TAG, "Initializing AppUpdateManager")
            
            // Set default values in case Remote Config fetch fails
            val defaultValues = mapOf(
                KEY_UPDATE_REQUIRED to false,
                KEY_CURRENT_VERSION to "1.0",
                KEY_UPDATE_URL to DEFAULT_UPDATE_URL,
                KEY_UPDATE_MESSAGE to "A new version of the app is available. Please update to continue using the app.",
                KEY_UPDATE_TITLE to "Update Available"
            )
            
            // Set Remote Config settings
            val configSettings = remoteConfigSettings {
                // A zero interval lets each fetch go to the server instead of reusing cached
                // values.
                minimumFetchIntervalInSeconds = 0
            }
            
            // Defaults are set only after the settings succeed, and the fetch runs only after the
            // defaults succeed; a failure at any step logs and ends the chain.
            remoteConfig.setConfigSettingsAsync(configSettings)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Log.d(TAG, "Remote Config settings applied successfully")
                        
                        // Set default values
                        remoteConfig.setDefaultsAsync(defaultValues)
                            .addOnCompleteListener { defaultsTask ->
                                if (defaultsTask.isSuccessful) {
                                    Log.d(TAG, "Remote Config defaults set successfully")
                                    // Fetch remote config values
                                    fetchRemoteConfig()
                                } else {
                                    Log.e(TAG, "Failed to set Remote Config defaults", defaultsTask.exception)
                                }
                            }
                    } else {
                        Log.e(TAG, "Failed to apply Remote Config settings", task.exception)
                    }
                }
            
            // This is logged as soon as the listener is registered, before any of the asynchronous
            // steps has finished.
            Log.d(TAG, "AppUpdateManager initialization started")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing Remote Config", e)
        }
    }
    
    /**
     * Fetch Remote Config values from Firebase
     */
    private fun fetchRemoteConfig() {
        Log.d(TAG, "Fetching Remote Config values")
        
        // Fetched values stay pending and invisible to the get calls until activate succeeds.
        remoteConfig.fetch(0).addOnSuccessListener {
            Log.d(TAG, "Remote Config fetch succeeded")
            // The values logged after activation are the active ones, not the raw fetch result.
            remoteConfig.activate().addOnSuccessListener {
                Log.d(TAG, "Remote Config activation succeeded")
                // Log the activated values
                val updateRequired = remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)
                val currentVersion = remoteConfig.getString(KEY_CURRENT_VERSION)
                val updateUrl = remoteConfig.getString(KEY_UPDATE_URL)
                Log.d(TAG, "Fetched Remote Config values: updateRequired=$updateRequired, currentVersion=$currentVersion, updateUrl=$updateUrl")
            }.addOnFailureListener { activationError ->
                Log.e(TAG, "Remote Config activation failed", activationError)
            }
        }.addOnFailureListener { fetchError ->
            Log.e(TAG, "Remote Config fetch failed", fetchError)
        }
    }
    
    /**
     * Get current update URL from Remote Config
     */
    fun getUpdateUrl(): String {
        val url = remoteConfig.getString(KEY_UPDATE_URL)
        // Only the URL has a fallback: an empty value is replaced by DEFAULT_UPDATE_URL, while
        // title and message are returned as they are.
        return url.ifEmpty { DEFAULT_UPDATE_URL }
    }
    
    /**
     * Get update message from Remote Config
     */
    fun getUpdateMessage(): String {
        return remoteConfig.getString(KEY_UPDATE_MESSAGE)
    }
    
    /**
     * Get update title from Remote Config
     */
    fun getUpdateTitle(): String {
        return remoteConfig.getString(KEY_UPDATE_TITLE)
    }
    
    /**
     * Show update dialog
     */
    fun showUpdateDialog(activity: Activity) {
        // The outer try covers posting to the UI thread; the inner try covers building the dialog,
        // which runs later on that thread.
        try {
            Log.d(TAG, "Showing update dialog")
            
            // Ensure we're on the UI thread
            activity.runOnUiThread {
                try {
                    val dialog = android.app.Dialog(activity)
                    dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
                    dialog.setContentView(R.layout.dialog_app_update)
                    // The window background is made transparent so that only the layout's own
                    // background is drawn.
                    dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                    // Back presses and outside touches do not close the dialog, and the update
                    // button starts the link without dismissing it.
                    dialog.setCancelable(false)
                    // The dialog is 90% of the screen width, so a 1080 px wide display gives 972
                    // px.
                    val widthPx = (activity.resources.displayMetrics.widthPixels * 0.9).toInt()
                    dialog.window?.setLayout(widthPx, android.view.WindowManager.LayoutParams.WRAP_CONTENT)

                    // These lookups depend on setContentView having run above; before it, the
                    // dialog has no views to find.
                    val dialogTitle = dialog.findViewById<android.widget.TextView>(R.id.dialog_title)
                    val dialogMessage = dialog.findViewById<android.widget.TextView>(R.id.dialog_message)
                    val btnUpdate = dialog.findViewById<android.widget.Button>(R.id.btn_update)
                    val pulseDivider = dialog.findViewById<android.view.View>(R.id.pulse_divider)

                    dialogTitle.text = getUpdateTitle()
                    dialogMessage.text = getUpdateMessage()

                    // Animate entrance
                    val anim = android.view.animation.AnimationUtils.loadAnimation(activity, R.anim.dialog_enter)
                    // The ?. skips the entrance animation when the layout has no dialog_root view.
                    dialog.findViewById<android.view.View>(R.id.dialog_root)?.startAnimation(anim)
                    val pulse = android.view.animation.AnimationUtils.loadAnimation(activity, R.anim.pulse_glow_divider)
                    pulseDivider.startAnimation(pulse)

                    btnUpdate.setOnClickListener {
                        try {
                            // The URL is read when the button is clicked, so a value activated
                            // after the dialog opened is the one used.
                            val updateUrl = getUpdateUrl()
                            Log.d(TAG, "Opening update URL: $updateUrl")
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))
                            // If no installed app can handle the link, startActivity throws and
                            // the catch below shows a toast instead.
                            activity.startActivity(intent)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error opening update URL", e)
                            android.widget.Toast.makeText(activity, "Error opening update link", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }

                    dialog.show()
                    Log.d(TAG, "Update dialog shown successfully")
                    
                } catch (e: Exception) {
                    Log.e(TAG, "Error showing update dialog in UI thread", e)
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error showing update dialog", e)
        }
    }
    
    /**
     * Check for updates and show dialog if needed
     */
    fun checkForUpdates(activity: Activity) {
        Log.d(TAG, "Starting update check...")
        
        // Force a fresh fetch
        val configSettings = remoteConfigSettings { minimumFetchIntervalInSeconds = 0 }
        // The settings task is not waited on, so fetchAndActivate starts at once.
        remoteConfig.setConfigSettingsAsync(configSettings)
        // A successful task means both the fetch and the activation completed, so the reads below
        // see the new values.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d(TAG, "Remote Config fetched successfully")
                    
                    // Uses the installed versionName, falling back to "1.0" when it cannot be
                    // read.
                    val currentVersion = getAppVersion(activity)
                    val updateRequired = remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)
                    val remoteVersion = remoteConfig.getString(KEY_CURRENT_VERSION)
                    val updateUrl = remoteConfig.getString(KEY_UPDATE_URL)
                    
                    Log.d(TAG, "Remote Config values: updateRequired=$updateRequired, currentVersion=$remoteVersion, updateUrl=$updateUrl")
                    Log.d(TAG, "App version: $currentVersion")
                    
                    // Only a remote version newer than this build shows the dialog. The versions are
                    // compared part by part as numbers, so "1.0.0" equals "1.0".
                    if (updateRequired && isNewerVersion(remoteVersion, currentVersion)) {
                        Log.d(TAG, "Update required, showing dialog")
                        // showUpdateDialog posts to the UI thread, because this listener may run
                        // elsewhere.
                        showUpdateDialog(activity)
                    } else {
                        Log.d(TAG, "No update required")
                    }
                } else {
                    Log.e(TAG, "Remote Config fetch failed", task.exception)
                }
            }
    }
    
    /**
     * Force show update dialog for testing
     */
    fun forceShowUpdateDialog(activity: Activity) {
        Log.d(TAG, "Force showing update dialog for testing")
        // Skips both the flag and the version comparison.
        showUpdateDialog(activity)
    }
    
    /**
     * Whether [remote] is a later version than [current], comparing the dot-separated parts as
     * numbers; a missing or non-numeric part counts as 0.
     */
    private fun isNewerVersion(remote: String, current: String): Boolean {
        // Each part becomes a number and unreadable parts become 0, so "1.2.beta" gives [1, 2, 0].
        val remoteParts = remote.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val currentParts = current.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(remoteParts.size, currentParts.size)) {
            // The first unequal part decides the result. For "1.10" against "1.9", part 0 differs
            // by 0 and part 1 by 10 - 9 = 1, so the result is true. A plain string comparison
            // would put "1.9" after "1.10".
            val difference = remoteParts.getOrElse(i) { 0 } - currentParts.getOrElse(i) { 0 }
            if (difference != 0) return difference > 0
        }
        // When every part matches, the result is false, so equal versions never show the dialog.
        return false
    }

    /**
     * Get current app version
     */
    private fun getAppVersion(activity: Activity): String {
        // If the package lookup fails, "1.0" is returned and used as the installed version for the
        // comparison.
        return try {
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // A null versionName also falls back to "1.0".
            packageInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            Log.e(TAG, "Error getting app version", e)
            "1.0"
        }
    }
}
