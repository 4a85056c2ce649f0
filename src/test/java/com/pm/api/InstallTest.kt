package com.pm.api

import android.os.Bundle
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    @Test
    fun anInstalledGameIsFoundUntilItIsUninstalled() {
        val app = RuntimeEnvironment.getApplication()
        val manager = DefaultAppManager.INSTANCE
        manager.attachBaseContext(app, "com.example.host.MainActivity", app.packageName, "com.example.shell", AppManager.Mode.HOST)
        CoreProcess.publish(app)
        manager.onCreate(app)

        // Made by the build from src/test/games/game1 (aapt, apksigner).
        manager.install("com.example.game", "target/games/game1.apk", Bundle())
        assertTrue(manager.isInstall("com.example.game"))
        assertTrue(manager.getAllGame().contains("com.example.game"))

        manager.uninstall("com.example.game")
        assertFalse(manager.isInstall("com.example.game"))
    }
}
