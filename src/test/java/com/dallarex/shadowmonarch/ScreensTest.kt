/*
 * Robolectric tests of three screens: the intro's music following its lifecycle, the daily
 * challenge list, and the sound test screen. The challenge test runs one level-11 user through a
 * chain of steps. It checks the list contents, completes two challenges, and makes a third
 * completion attempt that draws the spam warning. It then tries the refresh button with a short
 * click and with a long click, first as a non-admin and then as an admin, and finally presses
 * back. The steps depend on each other: the item count falls from 4 to 2 with the completions and
 * returns to 4 only after the admin regenerates.
 */
package com.dallarex.shadowmonarch

import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Jobs 21 (music with the screen), 23 (challenge list screen) and 24 (sound test screen). */
class ScreensTest : AppTestBase() {
    /**
     * Looks up a view inside the list's child at index, which is a laid-out row and not an adapter
     * position.
     */
    private fun RecyclerView.row(index: Int, id: Int): View = getChildAt(index).findViewById(id)

    @Test
    fun introMusicPausesAndResumesWithTheScreen() {
        val intro = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(musicPlaying())
        intro.pause()
        assertFalse(musicPlaying())
        intro.resume()
        assertTrue(musicPlaying())
    }

    @Test
    fun challengeListShowsCompletesRefreshesAndWarns() {
        signUp("cha@hunters.org", "level" to 11)
        val screen = start<DailyChallengeActivity>()
        idle()
        assertEquals("LEVEL 11", screen.text(R.id.level_text))
        // Level 11 is expected to give +62% and targets of 16 or 1.6km. These numbers tie the test
        // to the screen's scaling by level.
        assertEquals("Challenge Difficulty: +62%", screen.text(R.id.difficulty_text))
        val list = screen.findViewById<RecyclerView>(R.id.challenges_recycler_view)
        assertEquals(4, list.adapter!!.itemCount)
        val descriptions = (0 until list.childCount).map { (list.row(it, R.id.challenge_description) as TextView).text.toString() }
        // The descriptions are passed as the failure message, so a mismatch shows every row's
        // text.
        assertTrue(descriptions.toString(), descriptions.isNotEmpty() && descriptions.all { it.matches(Regex("Complete 16 \\w+|Run 1.6km")) })

        list.row(0, R.id.btn_complete_challenge).performClick()
        idle()
        assertEquals("Challenge completed! +25 EXP, Streak: 1", toast())
        assertEquals(3, list.adapter!!.itemCount)
        val next = list.row(0, R.id.btn_complete_challenge) as Button
        assertTrue(next.isEnabled)
        assertEquals("COMPLETE", next.text.toString())
        // The last completion time is set one minute back before the second click, and the
        // expected toast then has no streak part.
        userDoc().update("lastChallengeCompletionTime", System.currentTimeMillis() - 60_000)
        next.performClick()
        idle()
        assertEquals("Challenge completed! +25 EXP", toast())
        assertEquals(2, list.adapter!!.itemCount)

        // A third completion straight after the second is expected to open the spam warning,
        // counting this as the first of 5 chances.
        list.row(0, R.id.btn_complete_challenge).performClick()
        idle()
        assertEquals("You have used 1 of 5 chances. If you continue this spamming 4 more times, your account will be permanently banned.",
            dialog().findViewById<TextView>(R.id.spam_attempts_text).text.toString())

        screen.findViewById<View>(R.id.refresh_button).performClick()
        assertEquals("Refreshing challenges...", toast())
        // A long click by a non-admin only shows a toast. Once isAdmin is set on the stored user,
        // the same gesture opens a confirm dialog, and accepting it refills the list to 4.
        screen.findViewById<View>(R.id.refresh_button).performLongClick()
        idle()
        assertEquals("This feature is only available to administrators", toast())

        userDoc().update("isAdmin", true)
        screen.findViewById<View>(R.id.refresh_button).performLongClick()
        idle()
        dialog().click(R.id.btn_confirm)
        idle()
        assertEquals("New challenges generated successfully!", toast())
        assertEquals(4, list.adapter!!.itemCount)

        screen.findViewById<View>(R.id.back_button).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun soundTestSetsVolumePlaysAndToggles() {
        val screen = start<SoundTestActivity>()
        screen.findViewById<SeekBar>(R.id.music_volume_seekbar).progress = 75
        assertEquals("Music Volume: 75%", screen.text(R.id.music_volume_text))
        // musicVolume is private, so reflection reads it to check that 75 on the seek bar becomes
        // 0.75 in SoundManager.
        val volume = SoundManager::class.java.getDeclaredField("musicVolume").apply { isAccessible = true }
        assertEquals(0.75f, volume.get(SoundManager.getInstance(app)))

        // The toggle is clicked twice, so music is on again before play is pressed.
        screen.findViewById<View>(R.id.btn_toggle_music).performClick()
        assertFalse(musicPlaying())
        assertFalse(SoundManager.getInstance(app).isMusicOn)
        screen.findViewById<View>(R.id.btn_toggle_music).performClick()
        screen.findViewById<View>(R.id.btn_play_music).performClick()
        assertTrue(musicPlaying())
    }
}
