/*
 * Robolectric tests of start-up. They check what the app object sets up, where the splash screen
 * sends logged-out, logged-in and banned users after its delay, what the intro shows over time,
 * and when the update dialog appears. Remote Config values come from RemoteConfigServer.publish.
 * Results are read through AppTestBase helpers such as nextScreen, toast and dialog.
 */
package com.dallarex.shadowmonarch

import android.content.Intent
import android.widget.ImageButton
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.RemoteConfigServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 1, 2, 3 and 22: app start, splash routing, intro screen, update check. */
class StartTest : AppTestBase() {
    @Test
    fun appStartSetsUpFirebaseRemoteConfigDefaultsAndSound() {
        idle()
        assertEquals(1, FirebaseApp.getApps(app).size)
        // Nothing is published in this test, so the update title must already come from the Remote
        // Config defaults.
        assertEquals("Update Available", AppUpdateManager.getInstance().getUpdateTitle())
        // SoundManager's private static instance field is read by reflection to show that it
        // exists before any screen is started.
        assertTrue(SoundManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) != null)
    }

    @Test
    fun splashOpensTheIntroAfterFourSecondsWhenLoggedOut() {
        val splash = start<SplashActivity>()
        // Before the 4 seconds pass, no screen has been started.
        assertNull(splash.nextScreen())
        idle(4000)
        assertEquals("MainActivity", splash.nextScreen())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun splashSendsMembersHomeAndBannedUsersOut() {
        signUp()
        val splash = start<SplashActivity>()
        idle(4000)
        assertEquals("HomeActivity", splash.nextScreen())

        // The second splash runs with the same signed-in user, now marked banned, so it must open
        // the intro, sign the user out and show the toast.
        userDoc().update("isBanned", true)
        val again = start<SplashActivity>()
        idle(4000)
        assertEquals("MainActivity", again.nextScreen())
        assertNull(auth.currentUser)
        assertEquals("Your account has been banned for violating our terms of service.", toast())
    }

    @Test
    fun introAnimatesCyclesQuotesPlaysMusicAndGetsStarted() {
        val intro = start<MainActivity>()
        assertTrue(musicPlaying())
        assertEquals(R.drawable.ic_sound, shadowOf(intro.findViewById<ImageButton>(R.id.btn_sound).drawable).createdFromResId)
        assertEquals("SYSTEM CHOSE YOU", intro.text(R.id.motivational_quote))
        idle(4600)
        assertEquals("READY", intro.text(R.id.tv_status))
        assertEquals("BREAK YOUR LIMITS", intro.text(R.id.motivational_quote))

        intro.findViewById<android.view.View>(R.id.btn_get_started).performClick()
        idle(200)
        assertEquals("LoginActivity", intro.nextScreen())
    }

    @Test
    fun updateDialogShowsWhenANewerVersionIsRequired() {
        // Version 0.9 is published as required but must not open the dialog, while 2.0 must, so
        // update_required alone is not enough and the published version must also be newer.
        RemoteConfigServer.publish(mapOf("update_required" to true, "current_version" to "0.9"))
        start<MainActivity>()
        idle(2000)
        assertNull(ShadowDialog.getLatestDialog())

        RemoteConfigServer.publish(mapOf("update_required" to true, "current_version" to "2.0"))
        val intro = start<MainActivity>()
        idle(2000)
        val update = dialog()
        assertTrue(update.isShowing)
        // The dialog must not be cancelable, so only its button leads away.
        assertFalse(shadowOf(update).isCancelable)
        assertEquals("Update Available", update.findViewById<android.widget.TextView>(R.id.dialog_title).text.toString())
        update.click(R.id.btn_update)
        val opened = shadowOf(intro).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.dallarex.shadowmonarch", opened.dataString)
    }
}
