/*
 * Robolectric tests of the login screen that type into its EditText fields, click its buttons and
 * dialogs, and read back toasts, status text, the stored user and the next started screen through
 * helpers inherited from AppTestBase. Registration is refused first with every field empty, then
 * for a bad email, then for a short password. After that its confirm dialog is cancelled, which
 * must leave nobody signed in, and then accepted. Login is refused for missing and wrong
 * credentials, accepted for the right ones, and refused again once the account is marked banned.
 * Each test starts its own LoginActivity.
 */
package com.dallarex.shadowmonarch

import android.content.Intent
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 4 to 7: register, log in, show/hide password, reset password help. */
class LoginTest : AppTestBase() {
    /**
     * Sets each id's EditText to its value and leaves fields not named with their earlier text,
     * which is how the registration test changes only the email and password between attempts.
     */
    private fun LoginActivity.fill(vararg fields: Pair<Int, String>) =
        fields.forEach { (id, value) -> findViewById<EditText>(id).setText(value) }

    private fun LoginActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun registerRefusesBadFieldsThenCreatesTheAccountAndShowsLogin() {
        val login = start<LoginActivity>()
        idle(1000)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.register_form).visibility)

        login.click(R.id.btn_register_confirm)
        assertEquals("Please fill all fields", toast())
        login.fill(R.id.et_email to "igris@shadows", R.id.et_reg_username to "Igris", R.id.et_reg_password to "knight1")
        login.click(R.id.btn_register_confirm)
        assertEquals("Please enter a valid email", toast())
        login.fill(R.id.et_email to "igris@shadows.org", R.id.et_reg_password to "kni")
        login.click(R.id.btn_register_confirm)
        assertEquals("Password must be at least 6 characters", toast())

        login.fill(R.id.et_reg_password to "knight1")
        login.click(R.id.btn_register_confirm)
        // Cancelling the confirm dialog must not create the account, so the signed-in user is
        // still null afterwards and the account is made only through the confirm button.
        dialog().click(R.id.btn_cancel)
        idle(1000)
        assertFalse(dialog().isShowing)
        assertTrue(auth.currentUser == null)

        login.click(R.id.btn_register_confirm)
        dialog().click(R.id.btn_confirm)
        idle(1000)
        assertEquals("Account created successfully", toast())
        val created = user()
        assertEquals(listOf("Igris", 1, "E", 0), listOf(created.username, created.level, created.rank, created.exp))
        // After registering, the email is expected in the login form's username field, so the new
        // user can log in without typing it again.
        assertEquals("igris@shadows.org", login.text(R.id.et_username))
        idle(1000)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_form).visibility)
        assertEquals("AWAITING CREDENTIALS", login.text(R.id.tv_status))
    }

    @Test
    fun loginRefusesEmptyWrongAndBannedThenOpensHome() {
        // The later successful login with arise123 relies on that being the password signUp gives
        // this account.
        signUp("beru@ants.org")
        auth.signOut()
        val login = start<LoginActivity>()
        login.click(R.id.btn_login_confirm)
        assertEquals("Please enter all credentials", toast())

        login.fill(R.id.et_username to "beru@ants.org", R.id.et_password to "wrong-password")
        login.click(R.id.btn_login_confirm)
        idle()
        assertEquals("ACCESS DENIED", login.text(R.id.tv_status))

        login.fill(R.id.et_password to "arise123")
        login.click(R.id.btn_login_confirm)
        idle()
        assertEquals("ACCESS GRANTED", login.text(R.id.tv_status))
        idle(700)
        assertEquals("HomeActivity", login.nextScreen())

        // The ban is tested after a successful login: the flag is set on the stored user, the
        // session is ended, and the same filled-in credentials are sent again, so the refusal
        // comes from the ban and not from the password.
        userDoc().update("isBanned", true)
        auth.signOut()
        login.click(R.id.btn_login_confirm)
        idle()
        assertEquals("Your account has been banned for violating our terms of service.", toast())
        // A banned user must also be signed out again, not merely shown the toast.
        assertTrue(auth.currentUser == null)
    }

    @Test
    fun tappingThePasswordEyeShowsAndHidesIt() {
        val login = start<LoginActivity>()
        for (id in listOf(R.id.et_password, R.id.et_reg_password)) {
            val field = login.findViewById<EditText>(id)
            // Only an ACTION_UP is dispatched, at the given x and a y of 1, so the toggle must
            // react to the lift alone.
            fun tap(x: Int) = field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x.toFloat(), 1f, 0))
            val masked = field.inputType
            // A tap near the left edge must leave the input type as it was, so only the right end
            // of the field toggles it.
            tap(field.left + 1)
            assertEquals(masked, field.inputType)
            // One pixel inside the right edge is the point taken as the eye icon.
            val eye = field.right - 1
            tap(eye)
            assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field.inputType)
            tap(eye)
            // The second tap is checked against the password variation itself rather than against
            // the saved starting type.
            assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, field.inputType)
        }
    }

    @Test
    fun resetPasswordHelpOpensTheSupportLinkOrCloses() {
        val login = start<LoginActivity>()
        login.click(R.id.tv_reset_password)
        dialog().click(R.id.btn_cancel)
        idle(1000)
        assertFalse(dialog().isShowing)

        login.click(R.id.tv_reset_password)
        dialog().click(R.id.btn_whatsapp)
        // nextStartedActivity returns the intent the support button started. It must be a VIEW of
        // a WhatsApp link, and the dialog must also close.
        val opened = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("api.whatsapp.com", opened.data!!.host)
        assertFalse(dialog().isShowing)
    }
}
