package com.pm.api

import example.RobolectricDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameStartTest {
    @Test
    fun aStartedGameRunsItsLauncherActivityInAStubAndIsRunning() = RobolectricDevice.run {
        val manager = TestHost.attachWithGame()

        val started = RobolectricDevice.startGame(manager, "com.example.game")

        assertEquals("com.m4399.module_runtime.server.am.WindowPreview", started.preview.component!!.className)
        assertTrue(started.stub.component!!.className.startsWith("com.m4399.module_runtime.stub.StubActivity"))
        assertEquals("com.example.game.MainActivity", started.game.javaClass.name)
        assertTrue(manager.isAppRunning("com.example.game"))
        assertEquals(listOf("com.example.game"), manager.getRunningApps())
    }
}
