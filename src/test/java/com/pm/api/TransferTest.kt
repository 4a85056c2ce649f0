package com.pm.api

import android.os.Bundle
import app.hook.AppManagerProvider
import app.hook.DataDirs
import com.pm.api.transfer.TransferCallBack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The halves of a transfer between host and shell, which MIX's transferHostShellGame runs on the
 * two sides' managers; here on the one manager that Robolectric's one process has.
 */
@RunWith(RobolectricTestRunner::class)
class TransferTest {
    private val progress = mutableListOf<Double>()
    private val callback = object : TransferCallBack {
        override fun transferProcess(process: Double) {
            progress += process
        }
    }

    private fun installWithSave(): AppManager {
        TestHost.attach(withCore = true)
        val manager = AppManagerProvider.hostManager
        manager.install("com.example.game", "target/games/game1.apk", Bundle())
        File(DataDirs.getUserDataDir("com.example.game"), "files").mkdirs()
        File(DataDirs.getUserDataDir("com.example.game"), "files/save.dat").writeText("level 7")
        return manager
    }

    @Test
    fun aGameAndItsDataGoOutAndComeBack() {
        val manager = installWithSave()
        val size = manager.transformWithWritePermission(callback, "com.example.game", 0)
        assertEquals(0.5, progress.last(), 1e-9)
        manager.uninstall("com.example.game")
        assertFalse(manager.isInstall("com.example.game"))

        manager.transformInWithWritePermission(callback, "com.example.game", size, 0)
        assertTrue(manager.isInstall("com.example.game"))
        assertEquals("level 7", File(DataDirs.getUserDataDir("com.example.game"), "files/save.dat").readText())
        assertEquals(1.0, progress.last(), 1e-9)
        assertEquals(progress.sorted(), progress)
    }

    @Test
    fun userDataIsZippedAndUnzippedWithTheGame() {
        val manager = installWithSave()
        val zip = File(manager.userDateZip(callback, "com.example.game", 0))
        manager.clearAppData("com.example.game")
        assertFalse(File(DataDirs.getUserDataDir("com.example.game"), "files/save.dat").exists())

        manager.unZipUserData(callback, "com.example.game", 0)
        assertEquals("level 7", File(DataDirs.getUserDataDir("com.example.game"), "files/save.dat").readText())
        assertTrue(manager.isInstall("com.example.game"))
        assertFalse(zip.exists())
    }

    @Test
    fun oldGameDataMovesIntoTheNewLayoutAndTheOldIsRemoved() {
        val app = TestHost.attach(withCore = true)
        val old = File(app.applicationInfo.dataDir, "runtime/data")
        // Two games, so that moving the one leaves the other's external data in place.
        val games = mapOf("com.example.game" to "game1.apk", "com.example.game2" to "game2.apk")
        val externals = games.map { (pkg, apk) ->
            File("target/games/$apk").copyTo(File(old, "app/$pkg/base.apk"))
            File(old, "user/1/$pkg/files").mkdirs()
            File(old, "user/1/$pkg/files/save.dat").writeText("level 7")
            File(app.getExternalFilesDir(null), "runtime/Android/data/$pkg/cache.dat").apply {
                parentFile!!.mkdirs()
                writeText("cached")
            }
        }

        val manager = DefaultAppManager.INSTANCE
        manager.transferGameData(callback, null, true, false)
        for (pkg in games.keys) {
            assertTrue(manager.isInstall(pkg))
            assertEquals("level 7", File(DataDirs.getUserDataDir(pkg), "files/save.dat").readText())
            assertEquals("cached", File(DataDirs.getPackageDataDir(pkg), "cache.dat").readText())
            assertFalse(manager.hasOldGameData(pkg))
        }
        assertFalse(externals.any { it.exists() })
        assertEquals(1.0, progress.last(), 1e-9)
    }

    @Test
    fun aTransferStopsWhenItIsToldTo() {
        val manager = installWithSave()
        val stopping = object : TransferCallBack {
            override fun transferProcess(process: Double) = manager.stopTransform(true)
        }
        val stopped = assertThrows(IllegalStateException::class.java) { manager.transformWithWritePermission(stopping, "com.example.game", 0) }
        assertEquals("stop Transfer", stopped.message)
    }
}
