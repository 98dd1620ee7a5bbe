package com.dallarex.shadowmonarch

import android.app.Activity
import android.app.Dialog
import android.app.Application
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.RemoteConfigServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * Shared set-up of the app's tests. Robolectric starts the app from its manifest before each test;
 * it keeps static fields between tests, so the app's singletons and the stand-ins' stores are
 * dropped after each one and the next test's app start begins a fresh process state.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val auth: FirebaseAuth get() = FirebaseAuth.getInstance()
    protected val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    protected val manager: FirebaseManager get() = FirebaseManager.getInstance(app)

    @Before
    fun playableMusic() {
        // MediaPlayer.create answers null under Robolectric unless the media is known; an hour long, it
        // never loops within a test.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
    }

    @After
    fun dropProcessState() {
        listOf(
            FirebaseManager::class.java to "INSTANCE", SoundManager::class.java to "instance",
            AppUpdateManager::class.java to "instance", FirebaseAuth::class.java to "instance",
            FirebaseFirestore::class.java to "instance", FirebaseRemoteConfig::class.java to "instance"
        ).forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        FirebaseInitializer::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        FirebaseApp.clearInstancesForTest()
        RemoteConfigServer.publish(emptyMap())
    }

    protected fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Registers through the app's own FirebaseManager (which signs the account in) and sets extra fields. */
    protected fun signUp(email: String = "jinwoo@hunters.org", vararg fields: Pair<String, Any?>): String {
        manager.registerUser(email, "arise123", email.substringBefore('@'), app) { ok, message -> check(ok) { message } }
        idle()
        val uid = auth.currentUser!!.uid
        userDoc(uid).set(mapOf(*fields), SetOptions.merge())
        return uid
    }

    protected fun userDoc(uid: String = auth.currentUser!!.uid) = db.collection("users").document(uid)

    protected fun user(uid: String = auth.currentUser!!.uid): UserData = userDoc(uid).get().result.toObject(UserData::class.java)!!

    protected inline fun <reified A : Activity> start(): A = Robolectric.buildActivity(A::class.java).setup().get()

    protected fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()

    protected fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    protected fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    protected fun musicPlaying(): Boolean = SoundManager::class.java.getDeclaredField("mediaPlayer")
        .apply { isAccessible = true }.let { (it.get(SoundManager.getInstance(app)) as MediaPlayer?)?.isPlaying == true }

    protected fun Activity.nextScreen(): String? = shadowOf(this).nextStartedActivity?.component?.className?.substringAfterLast('.')
}
