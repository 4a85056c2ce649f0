package com.pm.api

import android.content.Intent
import example.RobolectricDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameStartByIntentTest {
    @Test
    fun anIntentWithTheGamesPackageStartsTheActivityThatItMatches() = RobolectricDevice.run {
        val manager = TestHost.attachWithGame()

        val started = RobolectricDevice.startGame(manager, "com.example.game") {
            RobolectricDevice.onBinderThread { manager.startByIntent(Intent(Intent.ACTION_MAIN).setPackage("com.example.game")) }
        }

        assertEquals("com.example.game.MainActivity", started.game.javaClass.name)
        assertEquals(listOf("com.example.game"), manager.getRunningApps())
    }
}
