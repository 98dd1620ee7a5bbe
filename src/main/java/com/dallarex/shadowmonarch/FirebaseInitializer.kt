/*
 * Sets up Firebase once per process, then starts AppUpdateManager. AppUpdateManager is reached
 * only after the Firebase step has not thrown.
 */
package com.dallarex.shadowmonarch

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp

object FirebaseInitializer {
    private const val TAG = "FirebaseInitializer"
    @Volatile
    private var initialized = false
    
    /**
     * Synchronized so two threads cannot both pass the flag check and run setup at once.
     */
    @Synchronized
    fun initialize(context: Context) {
        if (initialized) {
            Log.d(TAG, "Firebase already initialized by FirebaseInitializer")
            return
        }
        
        try {
            // Check if Firebase is already initialized
            val apps = FirebaseApp.getApps(context)
            // An app that is already registered is reused rather than created again, and
            // AppUpdateManager is still set up below in either case.
            if (apps.isEmpty()) {
                Log.d(TAG, "Initializing Firebase from FirebaseInitializer")
                // Initialize Firebase with the context
                FirebaseApp.initializeApp(context)
                Log.d(TAG, "Firebase initialization completed")
            } else {
                Log.d(TAG, "Firebase already initialized")
            }
            
            // Initialize AppUpdateManager after Firebase is initialized
            AppUpdateManager.getInstance().initialize()
            Log.d(TAG, "AppUpdateManager initialized")
            
            // Set only after both steps succeed, so an exception leaves it false and the next call
            // retries the whole sequence.
            initialized = true
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing Firebase", e)
        }
    }
}
