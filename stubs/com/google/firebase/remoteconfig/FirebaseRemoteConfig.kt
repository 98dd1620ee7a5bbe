/*
 * Stand-in for Firebase Remote Config, which no registry here serves: a small working replacement
 * with only the members the app calls. fetch takes the values published on RemoteConfigServer (in
 * this folder), activate makes the fetched values the active ones, and the getters answer the
 * active value, else the default, else false or "".
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private var defaults: Map<String, Any> = emptyMap()
    private var fetched: Map<String, Any>? = null
    private var active: Map<String, Any> = emptyMap()
    private var fetchedAt = 0L

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults = HashMap(defaults)
        return Tasks.forResult(null)
    }

    /** Takes the published values unless the last fetch is less than the given seconds old. */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> {
        val now = System.currentTimeMillis()
        if (fetched == null || now - fetchedAt >= minimumFetchIntervalInSeconds * 1000) {
            fetched = RemoteConfigServer.published()
            fetchedAt = now
        }
        return Tasks.forResult(null)
    }

    /** True when fetched values that were not active yet became active. */
    fun activate(): Task<Boolean> {
        val next = fetched
        if (next == null || next === active) {
            return Tasks.forResult(false)
        }
        active = next
        return Tasks.forResult(true)
    }

    fun fetchAndActivate(): Task<Boolean> = fetch(settings.minimumFetchIntervalInSeconds).continueWithTask { activate() }

    fun getString(key: String): String = (active[key] ?: defaults[key])?.toString() ?: ""

    fun getBoolean(key: String): Boolean = getString(key).toBoolean()

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig = instance ?: FirebaseRemoteConfig().also { instance = it }
    }
}
