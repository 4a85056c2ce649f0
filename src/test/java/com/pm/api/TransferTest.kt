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
        File("target/games/game1.apk").copyTo(File(old, "app/com.example.game/base.apk"))
        File(old, "user/1/com.example.game/files").mkdirs()
        File(old, "user/1/com.example.game/files/save.dat").writeText("level 7")
        val external = File(app.getExternalFilesDir(null), "runtime/Android/data/com.example.game/cache.dat")
        external.parentFile!!.mkdirs()
        external.writeText("cached")

        val manager = DefaultAppManager.INSTANCE
        manager.transferGameData(callback, null, true, false)
        assertTrue(manager.isInstall("com.example.game"))
        assertEquals("level 7", File(DataDirs.getUserDataDir("com.example.game"), "files/save.dat").readText())
        assertEquals("cached", File(DataDirs.getPackageDataDir("com.example.game"), "cache.dat").readText())
        assertFalse(manager.hasOldGameData("com.example.game"))
        assertFalse(external.exists())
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
