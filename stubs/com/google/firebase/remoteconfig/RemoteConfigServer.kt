/*
 * Stand-in for the Remote Config server behind FirebaseRemoteConfig (in this folder): the values
 * that the project's owner has published. There are none unless a test or a run publishes some.
 */
package com.google.firebase.remoteconfig

object RemoteConfigServer {
    private var values: Map<String, Any> = emptyMap()

    @Synchronized
    fun publish(values: Map<String, Any>) {
        this.values = HashMap(values)
    }

    @Synchronized
    internal fun published(): Map<String, Any> = values
}
