package com.pm.api

import android.os.Bundle
import com.m4399.module_runtime.exception.InstallFailureException
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BadApkInstallTest {
    @Test
    fun anEmptyApkFailsToInstallAndLeavesNoGame() {
        val app = RuntimeEnvironment.getApplication()
        val manager = DefaultAppManager.INSTANCE
        manager.attachBaseContext(app, "com.example.host.MainActivity", app.packageName, "com.example.shell", AppManager.Mode.HOST)
        CoreProcess.publish(app)
        manager.onCreate(app)
        val apk = File.createTempFile("empty", ".apk")

        try {
            manager.install("com.example.game", apk.path, Bundle())
            fail("an empty APK installed")
        } catch (e: InstallFailureException) {
        }
        assertFalse(manager.isInstall("com.example.game"))
    }
}
