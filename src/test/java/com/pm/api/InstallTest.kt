package com.pm.api

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The games are made by the build from src/test/games (aapt, apksigner). */
@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private val manager = DefaultAppManager.INSTANCE

    @Test
    fun anInstalledGameIsFoundAndQueried() {
        TestHost.attach(withCore = true)
        manager.install("com.example.game", "target/games/game1.apk", Bundle())

        assertTrue(manager.isInstall("com.example.game"))
        assertTrue(manager.getAllGame().contains("com.example.game"))
        assertEquals("1.0", manager.getPackageInfo("com.example.game").versionName)
        assertEquals("com.example.game.MainActivity", manager.getLauncherActivityInfo("com.example.game").name)
        assertTrue(manager.space("com.example.game") >= File("target/games/game1.apk").length())
        manager.uninstall("com.example.game")
    }

    @Test
    fun clearingDataKeepsTheGameAndUninstallingOneKeepsTheOther() {
        TestHost.attach(withCore = true)
        manager.install("com.example.game", "target/games/game1.apk", Bundle())
        manager.install("com.example.game2", "target/games/game2.apk", Bundle())
        val save = File(manager.generateAppDataPath("com.example.game"), "files/save.dat")
        save.parentFile!!.mkdirs()
        save.writeText("level 3")
        val lib = File(manager.generateAppDataPath("com.example.game"), "lib").apply { mkdirs() }
        val obb = manager.generateObbFile("com.example.game", "main.1.obb", 0).apply { writeText("obb") }

        manager.clearAppData("com.example.game")
        assertFalse(save.exists())
        assertFalse(obb.exists())
        assertTrue(lib.exists())
        assertTrue(manager.isInstall("com.example.game"))

        manager.uninstall("com.example.game")
        assertFalse(manager.isInstall("com.example.game"))
        assertEquals(listOf("com.example.game2"), manager.getAllGame())

        assertTrue(manager.deleteApk("com.example.game2", true))
        assertFalse(manager.generateApkFile("com.example.game2", 0).exists())
        manager.uninstall("com.example.game2")
    }
}
