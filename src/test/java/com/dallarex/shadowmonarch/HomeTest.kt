package com.dallarex.shadowmonarch

import android.app.Dialog
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 8 to 21, all begun on HomeActivity. */
class HomeTest : AppTestBase() {
    private fun home(): HomeActivity = start<HomeActivity>().also { idle() }

    private fun HomeActivity.press(id: Int) = findViewById<View>(id).performLongClick().also { idle() }

    private fun HomeActivity.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun RecyclerView.rows(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    private fun HomeActivity.challenges(): ViewGroup = findViewById(R.id.daily_challenges_container)

    private fun HomeActivity.completeChallenge(index: Int) =
        challenges().getChildAt(index).findViewById<View>(R.id.btn_complete_challenge).performClick().also { idle() }

    @Test
    fun profileShowsTheUsersStats() {
        signUp("cha@hunters.org", "level" to 3, "exp" to 250, "streak" to 4)
        val home = home()
        idle(1000)
        assertEquals("WELCOME, cha", home.text(R.id.tv_welcome))
        assertEquals("ACTIVE", home.text(R.id.tv_status))
        assertEquals("STATUS: E-RANK HUNTER", home.text(R.id.status_rank_text))
        assertEquals("LV. 3", home.text(R.id.profile_level_indicator))
        assertEquals("250 / 300 EXP", home.text(R.id.exp_text))
        assertEquals(listOf("250", "E", "4"), listOf(R.id.exp_value, R.id.rank_value, R.id.streak_value).map { home.text(it) })
    }

    @Test
    fun enoughExpLevelsUpAndAnnouncesANewRank() {
        signUp("cha@hunters.org", "level" to 10, "exp" to 1000)
        val home = home()
        assertEquals("LEVEL UP! You are now level 11", toast())
        assertEquals(11 to "D", user().let { it.level to it.rank })
        assertEquals("D", dialog().text(R.id.new_rank_text))
        assertEquals("LV. 11", home.text(R.id.profile_level_indicator))
    }

    @Test
    fun aMissedDayCostsExpStreakAndLevel() {
        signUp("cha@hunters.org", "level" to 2, "exp" to 150, "streak" to 5, "lastActive" to System.currentTimeMillis() - 3 * 86_400_000L)
        home()
        assertEquals("You missed a day! -100 EXP and streak reset.", toast())
        assertEquals(listOf(50, 0, 1), user().let { listOf(it.exp, it.streak, it.level) })
    }

    @Test
    fun dailyChallengesAreListedAndCompletingGivesExpAndStreak() {
        signUp()
        val home = home()
        assertEquals("Challenge Difficulty: +0% | Daily Rewards: +0%", home.text(R.id.daily_challenges_difficulty))
        assertEquals(4, home.challenges().childCount)
        val first = home.challenges().getChildAt(0)
        assertEquals("+25 EXP", first.findViewById<TextView>(R.id.challenge_reward).text.toString())

        home.completeChallenge(0)
        assertEquals("Challenge completed! +25 EXP, Streak: 1", toast())
        idle(500)
        assertEquals(3, home.challenges().childCount)
        assertEquals("25", home.text(R.id.exp_value))
        assertEquals("1", home.text(R.id.streak_value))
    }

    @Test
    fun quickCompletionsWarnAndTheFifthBansTheHunter() {
        signUp()
        val home = home()
        home.completeChallenge(0)
        idle(500)
        home.completeChallenge(0)
        assertEquals("Don't try to fool the system and yourself! Complete challenges honestly.", dialog().text(R.id.spam_warning_text))
        dialog().click(R.id.btn_understand)

        userDoc().update("spamAttempts", 4)
        home.completeChallenge(0)
        assertEquals("Your account has been banned for suspicious activity.", toast())
        idle(2000)
        assertEquals("MainActivity", home.nextScreen())
        assertNull(auth.currentUser)
    }

    @Test
    fun resetCountdownShowsTheTimeLeftAndReloadsAtMidnight() {
        signUp()
        val home = home()
        idle(1000)
        assertTrue(home.resetTimerText.text.matches(Regex("Challenges reset in: \\d\\d:[0-5]\\d:[0-5]\\d")))

        val timer = HomeActivity::class.java.getDeclaredField("resetTimer").apply { isAccessible = true }
        val today = timer.get(home) as CountDownTimer
        today.onFinish()
        assertEquals("New day has started! New challenges are available.", toast())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.daily_challenges_loading).visibility)
        assertNotSame(today, timer.get(home))
    }

    @Test
    fun tabsSwitchSectionsAndColours() {
        signUp()
        val home = home()
        val sections = listOf(R.id.profile_section, R.id.leaderboard_section, R.id.quests_section)
        for ((tab, shown) in listOf(R.id.ranking_tab to R.id.leaderboard_section, R.id.quests_tab to R.id.quests_section, R.id.profile_tab to R.id.profile_section)) {
            home.tap(tab)
            sections.forEach { assertEquals(it == shown, home.findViewById<View>(it).visibility == View.VISIBLE) }
            val label = home.findViewById<ViewGroup>(tab).getChildAt(1) as TextView
            assertEquals(home.getColor(R.color.tab_selected), label.currentTextColor)
        }
        val ranking = home.findViewById<ViewGroup>(R.id.ranking_tab).getChildAt(1) as TextView
        assertEquals(home.getColor(R.color.tab_unselected), ranking.currentTextColor)
    }

    @Test
    fun leaderboardRanksByLevelThenExpAndKeepsTheTopFifty() {
        for (i in 1..52) db.collection("users").document("u$i").set(mapOf("username" to "hunter$i", "level" to 1, "exp" to i))
        db.collection("users").document("top").set(mapOf("username" to "Thomas", "level" to 40, "exp" to 0, "rank" to "B"))
        signUp("cha@hunters.org", "level" to 2, "exp" to 100)
        val home = home()
        home.tap(R.id.ranking_tab)
        val board = home.findViewById<RecyclerView>(R.id.leaderboard_recycler_view)
        assertEquals(50, board.adapter!!.itemCount)
        assertEquals(listOf("Thomas", "cha", "hunter52", "hunter51"), board.rows(R.id.leaderboard_username).take(4))
        assertEquals("#1", board.rows(R.id.leaderboard_rank)[0])
        val first = board.getChildAt(0).findViewById<TextView>(R.id.leaderboard_rank)
        assertEquals(android.graphics.Color.parseColor("#FFD700"), first.currentTextColor)
    }

    @Test
    fun questsShowTheirStateAndCompletingGivesExp() {
        signUp()
        manager.createQuest("Shadow extraction", "Walk 5000 steps", 100) { _, _ -> }
        idle()
        val home = home()
        home.tap(R.id.quests_tab)
        val quests = home.findViewById<RecyclerView>(R.id.quests_recycler_view)
        assertEquals(listOf("Shadow extraction"), quests.rows(R.id.quest_title))
        quests.getChildAt(0).findViewById<View>(R.id.btn_complete_quest).performClick()
        idle()
        assertEquals("Quest completed! +100 EXP", toast())
        assertEquals(100, user().exp)
        home.tap(R.id.ranking_tab)
        home.tap(R.id.quests_tab)
        assertEquals(View.VISIBLE, quests.getChildAt(0).findViewById<View>(R.id.quest_completed).visibility)
    }

    @Test
    fun questsReloadedAfterQuickCompletionsAreListedOnceAndStayCompletable() {
        signUp()
        for ((id, title) in listOf("q1" to "Dungeon run", "q2" to "Gate patrol", "q3" to "Iron body")) {
            db.collection("quests").document(id).set(mapOf("id" to id, "title" to title, "description" to "Train",
                "expReward" to 100, "isActive" to true))
        }
        val home = home()
        home.tap(R.id.quests_tab)
        val quests = home.findViewById<RecyclerView>(R.id.quests_recycler_view)
        db.collection("quests").document("q1").update("isActive", false)
        quests.getChildAt(0).findViewById<View>(R.id.btn_complete_quest).performClick()
        quests.getChildAt(1).findViewById<View>(R.id.btn_complete_quest).performClick()
        idle()
        assertEquals(listOf("Gate patrol", "Iron body"), quests.rows(R.id.quest_title))
        assertEquals(2, quests.adapter!!.itemCount)
        val next = quests.getChildAt(1).findViewById<View>(R.id.btn_complete_quest)
        assertTrue(next.isShown && next.isEnabled)
    }

    @Test
    fun onlyAdminsAddQuestsWithTitleDescriptionAndDefaultExp() {
        signUp()
        val home = home()
        home.press(R.id.quests_header)
        assertEquals("Only administrators can add quests", toast())

        userDoc().update("isAdmin", true)
        home.press(R.id.quests_header)
        val add = dialog()
        add.click(R.id.btn_add_quest)
        assertEquals("Please enter a quest title", toast())
        add.type(R.id.et_quest_title, "Dungeon break")
        add.click(R.id.btn_add_quest)
        assertEquals("Please enter a quest description", toast())
        add.type(R.id.et_quest_description, "100 pushups")
        add.click(R.id.btn_add_quest)
        idle()
        assertEquals("Quest created successfully", toast())
        assertFalse(add.isShowing)
        home.tap(R.id.quests_tab)
        assertEquals(listOf("+100 EXP"), home.findViewById<RecyclerView>(R.id.quests_recycler_view).rows(R.id.quest_reward))
    }

    @Test
    fun adminDebugAddsExpSetsRankResetsAndGeneratesChallenges() {
        signUp("cha@hunters.org", "isAdmin" to true, "exp" to 40, "streak" to 3)
        val home = home()
        home.press(R.id.exp_card)
        val debug = dialog()
        debug.click(R.id.btn_add_exp)
        assertEquals("Please enter an EXP amount", toast())
        debug.type(R.id.et_exp_amount, "lots")
        debug.click(R.id.btn_add_exp)
        assertEquals("Please enter a valid number", toast())
        debug.type(R.id.et_exp_amount, "50")
        debug.click(R.id.btn_add_exp)
        idle()
        assertEquals("Added 50 EXP", toast())
        assertEquals(90, user().exp)

        home.press(R.id.exp_card)
        dialog().click(R.id.btn_rank_c)
        idle()
        assertEquals("Rank changed to C", toast())
        assertEquals(21 to "C", user().let { it.level to it.rank })

        home.press(R.id.exp_card)
        dialog().click(R.id.btn_reset_stats)
        dialog().click(R.id.btn_confirm)
        idle()
        assertEquals(listOf(1, 0, "E", 0), user().let { listOf(it.level, it.exp, it.rank, it.streak) })

        home.press(R.id.exp_card)
        dialog().click(R.id.btn_generate_next_day_challenges)
        dialog().click(R.id.btn_confirm)
        idle()
        assertEquals("New challenges generated successfully", toast())
        val active = userDoc().collection("dailyChallenges").whereEqualTo("isActive", true).get().result
        assertEquals(4, active.size())
        assertTrue(active.all { it.toObject(ChallengeData::class.java).expReward == 26 })
    }

    @Test
    fun manageUsersSearchesAndTogglesAdmin() {
        db.collection("users").document("igris").set(mapOf("email" to "igris@shadows.org", "username" to "Igris"))
        signUp("cha@hunters.org", "isAdmin" to true)
        val home = home()
        home.press(R.id.exp_card)
        dialog().click(R.id.btn_manage_users)
        idle()
        val manage = dialog()
        val list = manage.findViewById<RecyclerView>(R.id.rv_users)
        assertEquals(2, list.adapter!!.itemCount)
        manage.type(R.id.et_search_user, "  IGRIS ")
        idle()
        assertEquals(listOf("Igris"), list.rows(R.id.tv_username))
        manage.type(R.id.et_search_user, "")
        idle()
        assertEquals(2, list.adapter!!.itemCount)

        val igris = list.rows(R.id.tv_username).indexOf("Igris")
        assertEquals("Admin: No", list.rows(R.id.tv_admin_status)[igris])
        list.getChildAt(igris).findViewById<View>(R.id.btn_toggle_admin).performClick()
        idle()
        assertEquals(true, userDoc("igris").get().result.getBoolean("isAdmin"))
        assertEquals("Admin: Yes", list.rows(R.id.tv_admin_status)[igris])
    }

    @Test
    fun onlyAnAdminLogsOutWithALongPressOnProfile() {
        signUp()
        val home = home()
        home.press(R.id.profile_tab)
        assertTrue(auth.currentUser != null)
        userDoc().update("isAdmin", true)
        home.press(R.id.profile_tab)
        assertNull(auth.currentUser)
        assertEquals("MainActivity", home.nextScreen())
    }

    @Test
    fun infoDialogsExplainStreaksAndLevels() {
        signUp("cha@hunters.org", "level" to 3, "exp" to 200)
        val home = home()
        home.press(R.id.todays_task)
        assertTrue(dialog().text(R.id.info_text).startsWith("STREAK SYSTEM INFO"))
        dialog().click(R.id.btn_close)
        home.press(R.id.profile_level_indicator)
        assertTrue(dialog().text(R.id.info_text).contains("Each level requires 300 EXP"))
    }

    @Test
    fun banCheckSignsABannedHunterOutWithinAMinute() {
        signUp()
        val home = home()
        idle(61_000)
        assertNull(home.nextScreen())
        userDoc().update("isBanned", true)
        idle(61_000)
        assertEquals("Your account has been banned for violating our terms of service.", toast())
        assertEquals("MainActivity", home.nextScreen())
        assertNull(auth.currentUser)
    }

    @Test
    fun soundButtonTogglesMusicAndItsIcon() {
        signUp()
        val home = home()
        val sound = home.findViewById<ImageButton>(R.id.btn_sound)
        assertTrue(musicPlaying())
        home.tap(R.id.btn_sound)
        assertFalse(musicPlaying())
        assertEquals(R.drawable.ic_sound_muted, shadowOf(sound.drawable).createdFromResId)
        home.tap(R.id.btn_sound)
        assertTrue(musicPlaying())
        assertEquals(R.drawable.ic_sound, shadowOf(sound.drawable).createdFromResId)
    }
}
