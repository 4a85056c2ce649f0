package com.pm.api

import android.os.Bundle
import example.RobolectricDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameKillTest {
    @Test
    fun aKilledGamesProcessExitsAndTheGameIsNoLongerRunning() = RobolectricDevice.run {
        TestHost.attach(withCore = true)
        val manager = DefaultAppManager.INSTANCE
        manager.install("com.example.game", "target/games/game1.apk", Bundle())
        RobolectricDevice.startGame(manager, "com.example.game")
        assertTrue(manager.isAppRunning("com.example.game"))

        manager.killAppByPkg("com.example.game")

        assertEquals("a process exited: System.exit(0)", RobolectricDevice.exitWithin(300))
        assertFalse(manager.isAppRunning("com.example.game"))
        assertEquals(emptyList<String>(), manager.getRunningApps())
    }
}
