package com.pm.api

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallRulesTest {
    @Test
    fun fileCrc32IsTheFilesChecksumOrMinusOneWhenTheFileIsMissing() {
        val app = RuntimeEnvironment.getApplication()
        val manager = DefaultAppManager.INSTANCE
        manager.attachBaseContext(app, "com.example.host.MainActivity", app.packageName, "com.example.shell", AppManager.Mode.HOST)
        val file = File.createTempFile("game", ".apk").apply { writeText("123456789") }

        assertEquals(0xCBF43926L, manager.fileCRC32(file))
        assertEquals(-1L, manager.fileCRC32(File(file.path + ".missing")))
    }
}
