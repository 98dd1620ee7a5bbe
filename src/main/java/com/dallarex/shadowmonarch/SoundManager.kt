/*
 * Holds one looping background-music MediaPlayer for the whole app, built on demand by playMusic.
 * pauseMusic records the position, and playMusic or resumeMusic carry on from there. stopMusic
 * releases the player and resets the state, and the next playMusic builds a new one. The isMusicOn
 * flag, changed only by toggleMusic, blocks starting playback but never pausing.
 */
package com.dallarex.shadowmonarch

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import kotlin.ranges.coerceIn

/**
 * Singleton manager for background music
 */
class SoundManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "SoundManager"

        @Volatile
        private var instance: SoundManager? = null

        /**
         * Double-checked locking on a volatile field builds at most one instance. Only the
         * application context is stored, so the Context passed by later callers is ignored.
         */
        fun getInstance(context: Context): SoundManager {
            return instance ?: synchronized(this) {
                instance ?: SoundManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    // Music components
    private var mediaPlayer: MediaPlayer? = null
    private var isMusicInitialized = false
    private var musicVolume: Float = 0.5f
    /**
     * Milliseconds saved by pauseMusic; 0 means no saved position.
     */
    private var musicPosition: Int = 0

    // Settings
    var isMusicOn: Boolean = true
        private set

    // Music resource ID
    private var bgMusicResId: Int = 0

    /**
     * Property initializers and init blocks run in source order, so bgMusicResId is already
     * declared here and its initial 0 cannot overwrite what loadMusic sets.
     */
    init {
        loadMusic()
    }

    private fun loadMusic() {
        try {
            bgMusicResId = R.raw.main_theme
        } catch (e: Exception) {
            Log.e(TAG, "Error loading music: ${e.message}")
        }
    }

    /**
     * Start playing background music
     */
    fun playMusic() {
        if (!isMusicOn) return

        try {
            // Check if already initialized and playing
            if (isMusicInitialized && mediaPlayer?.isPlaying == true) {
                return
            }

            // If paused, resume from last position
            if (isMusicInitialized && musicPosition > 0) {
                mediaPlayer?.seekTo(musicPosition)
                mediaPlayer?.start()
                return
            }

            // Otherwise initialize from scratch
            stopMusic() // Clean up any existing player
            
            // MediaPlayer.create returns null if it cannot build a player, and then mediaPlayer
            // stays null.
            mediaPlayer = MediaPlayer.create(context, bgMusicResId)?.apply {
                isLooping = true
                setVolume(musicVolume, musicVolume)
                start()
            }
            isMusicInitialized = true
        } catch (e: Exception) {
            Log.e(TAG, "Error playing music: ${e.message}")
        }
    }

    /**
     * Pause background music
     */
    fun pauseMusic() {
        try {
            if (mediaPlayer?.isPlaying == true) {
                musicPosition = mediaPlayer?.currentPosition ?: 0
                mediaPlayer?.pause()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error pausing music: ${e.message}")
        }
    }

    /**
     * Resume background music
     */
    fun resumeMusic() {
        if (!isMusicOn) return

        try {
            if (isMusicInitialized) {
                // MediaPlayer.start after pause continues from the paused spot, so no seek is
                // needed.
                mediaPlayer?.start()
            } else {
                playMusic()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error resuming music: ${e.message}")
        }
    }

    /**
     * Stop background music completely
     */
    fun stopMusic() {
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            isMusicInitialized = false
            musicPosition = 0
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping music: ${e.message}")
        }
    }

    /**
     * Toggle music on/off
     */
    fun toggleMusic() {
        // The flag flips first so resumeMusic's guard sees the new value.
        isMusicOn = !isMusicOn
        if (isMusicOn) {
            resumeMusic()
        } else {
            pauseMusic()
        }
    }

    /**
     * Set music volume (0.0 to 1.0)
     */
    fun setMusicVolume(volume: Float) {
        // 1.3 becomes 1.0 and -0.2 becomes 0.0; with no player yet, playMusic applies the value
        // when it creates one.
        musicVolume = volume.coerceIn(0f, 1f)
        mediaPlayer?.setVolume(musicVolume, musicVolume)
    }

    fun getMusicVolume(): Float = musicVolume

    /**
     * Release all resources
     */
    fun release() {
        // The singleton itself remains, so a later playMusic builds a new player.
        stopMusic()
    }
}
