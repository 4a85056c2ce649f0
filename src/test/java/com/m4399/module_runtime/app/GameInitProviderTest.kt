package com.m4399.module_runtime.app

import android.os.Bundle
import app.hook.GameRuntime
import com.pm.api.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameInitProviderTest {
    @Test
    fun initRecordsTheCoreProcessThatStartedTheGameProcess() {
        TestHost.attach()

        val result = GameInitProvider.init("com.m4399.module_runtime.pluginGame.GameInitProvider", pid = 4321, startParam = Bundle())

        assertTrue(result.getString("msg")!!.startsWith("init success"))
        assertEquals(4321, GameRuntime.serverPid)
    }

    @Test
    fun attachRecordsTheCoreProcessThatCameBack() {
        TestHost.attach()

        val result = GameInitProvider.attach("com.m4399.module_runtime.pluginGame.GameInitProvider", 5678)

        assertTrue(result.getString("msg")!!.startsWith("attach success"))
        assertEquals(5678, GameRuntime.serverPid)
    }
}
