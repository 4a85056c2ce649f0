package com.pm.api

import android.os.Bundle
import com.m4399.module_runtime.exception.InstallFailureException
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BadApkInstallTest {
    @Test
    fun anEmptyApkFailsToInstallIsRecordedAndLeavesNoGame() {
        // No report server here, so the written report stays in the crash dir.
        System.setProperty("report.server", "http://127.0.0.1:9")
        val app = TestHost.attach(withCore = true)
        val manager = DefaultAppManager.INSTANCE
        val apk = File.createTempFile("empty", ".apk")

        try {
            manager.install("com.example.game", apk.path, Bundle())
            fail("an empty APK installed")
        } catch (e: InstallFailureException) {
        }
        assertFalse(manager.isInstall("com.example.game"))
        // GameCrashReporter writes the failure to the host's crash dir.
        val crashes = File(app.getExternalFilesDir(null), "BUGLY/javaCrash").listFiles().orEmpty()
        assertTrue(crashes.any { it.readText().contains("InstallFailureException") })
    }
}
