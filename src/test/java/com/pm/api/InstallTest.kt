package com.pm.api

import android.os.Bundle
import app.hook.PluginStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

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

    @Test
    fun aGameWithALibraryBesideItsAbiFoldersInstallsWithItsAbisLibraries() {
        TestHost.attach(withCore = true)
        val apk = File.createTempFile("libs", ".apk")
        ZipOutputStream(apk.outputStream()).use { out ->
            ZipFile("target/games/game1.apk").use { zip ->
                zip.entries().asSequence().filterNot { it.name.startsWith("META-INF/") }
                    .forEach { out.putNextEntry(ZipEntry(it.name)); zip.getInputStream(it).copyTo(out) }
            }
            for (name in listOf("lib/libloose.so", "lib/arm64-v8a/libgame.so", "lib/armeabi-v7a/libgame.so")) {
                out.putNextEntry(ZipEntry(name))
                out.write(0)
            }
        }
        // Signed again, with the build's key, as the build signs the games.
        ProcessBuilder("apksigner", "sign", "--v4-signing-enabled", "false", "--ks", "target/games/game.keystore",
            "--ks-pass", "pass:android", "--ks-key-alias", "game", apk.path).inheritIO().start().waitFor()

        manager.install("com.example.game", apk.path, Bundle())
        assertTrue(manager.isInstall("com.example.game"))
        assertEquals(listOf("libgame.so"), PluginStorage.getInstallLibDir("com.example.game").list()!!.toList())
        manager.uninstall("com.example.game")
    }
}
