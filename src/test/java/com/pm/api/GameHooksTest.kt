package com.pm.api

import android.app.ActivityThread
import android.os.Bundle
import example.RobolectricDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameHooksTest {
    @Test
    fun inAGameProcessTheFrameworksPackageManagerAnswersTheGameFromTheCore() = RobolectricDevice.run {
        TestHost.attach(withCore = true)
        val manager = DefaultAppManager.INSTANCE
        manager.install("com.example.game", "target/games/game1.apk", Bundle())

        // GameInitProvider's init binds the game and installs HookInstaller2's service hooks.
        RobolectricDevice.onBinderThread { manager.startProcess("com.example.game", true) }

        // The process's IPackageManager, which the framework asks for the game's own package.
        val packageManager = ActivityThread.getPackageManager()
        assertEquals("1.0", packageManager.getPackageInfo("com.example.game", 0L, 0).versionName)
    }
}
