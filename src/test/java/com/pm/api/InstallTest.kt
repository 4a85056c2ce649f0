package com.pm.api

import android.os.Bundle
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    @Test
    fun anInstalledGameIsFoundUntilItIsUninstalled() {
        TestHost.attach(withCore = true)
        val manager = DefaultAppManager.INSTANCE

        // Made by the build from src/test/games/game1 (aapt, apksigner).
        manager.install("com.example.game", "target/games/game1.apk", Bundle())
        assertTrue(manager.isInstall("com.example.game"))
        assertTrue(manager.getAllGame().contains("com.example.game"))

        manager.uninstall("com.example.game")
        assertFalse(manager.isInstall("com.example.game"))
    }
}
