package com.dallarex.shadowmonarch

import com.google.firebase.remoteconfig.RemoteConfigServer
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class ScratchProbe : AppTestBase() {
    @Test
    fun probe() {
        ShadowLog.stream = System.out
        RemoteConfigServer.publish(mapOf("update_required" to true, "current_version" to "2.0"))
        val intro = start<MainActivity>()
        println("STEP idle")
        idle(2500)
        println("STEP done " + intro.text(R.id.motivational_quote))
        idle(5000)
        println("STEP done2 " + intro.text(R.id.motivational_quote))
    }
}
