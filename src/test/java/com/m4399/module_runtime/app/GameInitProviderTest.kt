package com.m4399.module_runtime.app

import android.os.Bundle
import app.hook.GameRuntime
import com.pm.api.AppManager
import com.pm.api.DefaultAppManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameInitProviderTest {
    @Test
    fun initRecordsTheCoreProcessThatStartedTheGameProcess() {
        val app = RuntimeEnvironment.getApplication()
        DefaultAppManager.INSTANCE.attachBaseContext(app, "com.example.host.MainActivity", app.packageName, "com.example.shell", AppManager.Mode.HOST)

        val result = GameInitProvider.init("com.m4399.module_runtime.pluginGame.GameInitProvider", pid = 4321, startParam = Bundle())

        assertTrue(result.getString("msg")!!.startsWith("init success"))
        assertEquals(4321, GameRuntime.serverPid)
    }

    @Test
    fun attachRecordsTheCoreProcessThatCameBack() {
        val app = RuntimeEnvironment.getApplication()
        DefaultAppManager.INSTANCE.attachBaseContext(app, "com.example.host.MainActivity", app.packageName, "com.example.shell", AppManager.Mode.HOST)

        val result = GameInitProvider.attach("com.m4399.module_runtime.pluginGame.GameInitProvider", 5678)

        assertTrue(result.getString("msg")!!.startsWith("attach success"))
        assertEquals(5678, GameRuntime.serverPid)
    }
}
