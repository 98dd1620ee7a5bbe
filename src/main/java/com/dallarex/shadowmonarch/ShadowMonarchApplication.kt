/*
 * Runs when the process starts, before any activity, setting up Firebase and then creating the
 * SoundManager singleton with the application context. Each step has its own try/catch, so a
 * failure in the first is logged and the second still runs.
 */
package com.dallarex.shadowmonarch

import android.app.Application
import android.util.Log

/**
 * Custom Application class for proper initialization
 */
class ShadowMonarchApplication : Application() {
    
    companion object {
        private const val TAG = "ShadowMonarchApp"
    }
    
    override fun onCreate() {
        super.onCreate()
        
        // Initialize Firebase
        try {
            Log.d(TAG, "Initializing Firebase from Application")
            FirebaseInitializer.initialize(applicationContext)
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing Firebase", e)
        }
        
        // Initialize SoundManager
        try {
            Log.d(TAG, "Initializing SoundManager")
            // Called only to create the instance; the return value is unused, and creating it
            // loads no player and plays nothing.
            SoundManager.getInstance(applicationContext)
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing SoundManager", e)
        }
    }
}
