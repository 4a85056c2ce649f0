package com.pm.api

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
        val manager = TestHost.attachWithGame()
        RobolectricDevice.startGame(manager, "com.example.game")
        assertTrue(manager.isAppRunning("com.example.game"))

        manager.killAppByPkg("com.example.game")

        assertEquals("a process exited: System.exit(0)", RobolectricDevice.exitWithin(300))
        assertFalse(manager.isAppRunning("com.example.game"))
        assertEquals(emptyList<String>(), manager.getRunningApps())
    }
}

/** Its own class, so its own JVM: a process that exited stays exited. */
@RunWith(RobolectricTestRunner::class)
class BackgroundKillTest {
    @Test
    fun killAllProcessInBgSparesAGameInFrontAndKillsItOnceItsActivitiesFinished() = RobolectricDevice.run {
        val manager = TestHost.attachWithGame()
        RobolectricDevice.startGame(manager, "com.example.game")
        assertFalse(manager.killAllProcessInBg())

        manager.finishAllActivity("com.example.game")
        assertTrue("com.example.game/.MainActivity" in RobolectricDevice.endFinished())

        assertTrue(manager.killAllProcessInBg())
        assertEquals("a process exited: System.exit(0)", RobolectricDevice.exitWithin(300))
        assertEquals(emptyList<String>(), manager.getRunningApps())
    }
}
