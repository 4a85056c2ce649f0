package com.pm.api

import app.hook.AppProcessInfo
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class MixOutsideMainProcessTest {
    @Test
    fun mixRunsAsHostOutsideTheMainProcess() {
        val app = RuntimeEnvironment.getApplication()
        ShadowApplication.setProcessName(app.packageName + ":other")
        val manager = DefaultAppManager.INSTANCE
        manager.attachBaseContext(app, "com.example.host.MainActivity", app.packageName, "com.example.shell", AppManager.Mode.MIX)
        val other = if (AppProcessInfo.is64Bit()) 1 else 2
        assertThrows("HOST installs only games of its own bitness", IllegalArgumentException::class.java) { manager.installModePre(other, other) }
    }
}
