package com.dallarex.shadowmonarch

import android.os.Bundle
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.roundToInt

/**
 * Test activity to verify sound functionality.
 * Uses the singleton SoundManager to ensure proper instance management.
 */
class SoundTestActivity : AppCompatActivity() {

    private lateinit var soundManager: SoundManager
    private lateinit var musicVolumeSeekBar: SeekBar
    private lateinit var musicVolumeText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sound_test)

        // This is the app-wide instance, so playback state and volume outlive this screen.
        soundManager = SoundManager.getInstance(applicationContext)

        initializeViews()
        setupListeners()
    }

    private fun initializeViews() {
        musicVolumeSeekBar = findViewById(R.id.music_volume_seekbar)
        musicVolumeText = findViewById(R.id.music_volume_text)

        // The listener is not attached yet, so this does not call setMusicVolume. It shows the
        // volume SoundManager holds, which outlives this screen.
        musicVolumeSeekBar.progress = (soundManager.getMusicVolume() * 100).roundToInt()
        updateVolumeText()
    }

    private fun setupListeners() {
        // Volume control
        musicVolumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Maps the default 0..100 seek bar range to a volume; for example, 75 gives 0.75.
                val volume = progress / 100f
                soundManager.setMusicVolume(volume)
                updateVolumeText()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // Play music button
        findViewById<Button>(R.id.btn_play_music).setOnClickListener {
            soundManager.playMusic()
        }

        // Toggle music button
        findViewById<Button>(R.id.btn_toggle_music).setOnClickListener {
            soundManager.toggleMusic()
        }
    }

    private fun updateVolumeText() {
        musicVolumeText.text = "Music Volume: ${musicVolumeSeekBar.progress}%"
    }

    /**
     * Ties playback to this screen being in the foreground. resumeMusic stays silent if music was
     * toggled off.
     */
    override fun onPause() {
        super.onPause()
        soundManager.pauseMusic()
    }

    override fun onResume() {
        super.onResume()
        soundManager.resumeMusic()
    }
}
