package com.pm.api

import android.content.Intent
import android.content.pm.ShortcutManager
import app.hook.AppLaunchActivity
import example.MainActivity
import example.RobolectricDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShortcutTest {
    @Test
    fun aGamesShortcutIsPinnedAndStartsTheGame() = RobolectricDevice.run {
        val manager = TestHost.attachWithGame()
        val app = RuntimeEnvironment.getApplication()
        assertFalse(manager.isShortcutExit("com.example.game"))

        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Under the game's own label and icon.
        manager.createShortcut(screen, "com.example.game", null)
        assertTrue(manager.isShortcutExit("com.example.game"))
        val pinned = app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single()
        assertEquals("Example game", pinned.shortLabel)
        val shortcut = pinned.intent!!
        assertEquals(AppLaunchActivity::class.java.name, shortcut.component!!.className)
        assertEquals(Intent.ACTION_VIEW, shortcut.action)

        val started = RobolectricDevice.startGame(manager, "com.example.game") { Robolectric.buildActivity(AppLaunchActivity::class.java, shortcut).setup() }
        assertEquals("com.example.game/.MainActivity", started.game.componentName.flattenToShortString())
    }
}
