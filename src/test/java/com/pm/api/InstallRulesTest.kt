package com.pm.api

import app.hook.AppProcessInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallRulesTest {
    @Test
    fun fileCrc32IsTheFilesChecksumOrMinusOneWhenTheFileIsMissing() {
        TestHost.attach()
        val manager = DefaultAppManager.INSTANCE
        val file = File.createTempFile("game", ".apk").apply { writeText("123456789") }

        assertEquals(0xCBF43926L, manager.fileCRC32(file))
        assertEquals(-1L, manager.fileCRC32(File(file.path + ".missing")))
    }

    @Test
    fun hostModeInstallsOnlyGamesOfTheProcessesBitness() {
        TestHost.attach()
        val manager = DefaultAppManager.INSTANCE
        // cpuBit 1 is a 32-bit game, 2 a 64-bit one, 3 either.
        val (supported, unsupported) = if (AppProcessInfo.is64Bit()) 2 to 1 else 1 to 2

        assertEquals(AppManager.Mode.HOST, manager.installModePre(supported, supported))
        assertEquals(AppManager.Mode.HOST, manager.installModePre(3, 3))
        assertThrows(IllegalArgumentException::class.java) { manager.installModePre(unsupported, unsupported) }
    }

    @Test
    fun oldGameDataCountsTheOldApkAndUserDataUntilItIsDeleted() {
        val app = TestHost.attach(withCore = true)
        val manager = DefaultAppManager.INSTANCE
        val runtime = File(app.applicationInfo.dataDir, "runtime/data")
        File(runtime, "app/com.example.old").mkdirs()
        File(runtime, "app/com.example.old/base.apk").writeBytes(ByteArray(10))
        File(runtime, "user/1/com.example.old").mkdirs()
        File(runtime, "user/1/com.example.old/save.dat").writeBytes(ByteArray(5))

        assertTrue(manager.hasOldGameData("com.example.old"))
        assertEquals(15L, manager.oldGameDataSpace(listOf("com.example.old")))
        manager.deleteOldGameData(listOf("com.example.old"))
        assertFalse(manager.hasOldGameData("com.example.old"))
        assertEquals(0L, manager.oldGameDataSpace(listOf("com.example.old")))
    }
}
