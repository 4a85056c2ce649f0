package com.pm.api

import app.hook.AppProcessInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModeRulesTest {
    // cpuBit 1 is a 32-bit game, 2 a 64-bit one.
    private val own = if (AppProcessInfo.is64Bit()) 2 else 1
    private val other = 3 - own

    private fun attach(mode: AppManager.Mode, forced: AppManager.Mode?): AppManager {
        val app = RuntimeEnvironment.getApplication()
        DefaultAppManager.INSTANCE.setTheForceMode(forced)
        DefaultAppManager.INSTANCE.attachBaseContext(app, "com.example.host.MainActivity", app.packageName, "com.example.shell", mode)
        return DefaultAppManager.INSTANCE
    }

    @Test
    fun mixSendsAGameOfTheProcessesBitnessToTheHostAndTheOtherToTheShell() {
        val manager = attach(AppManager.Mode.MIX, forced = null)
        assertEquals(AppManager.Mode.HOST, manager.installModePre(own, own))
        assertEquals(AppManager.Mode.SHELL, manager.installModePre(other, other))
        assertThrows("a game's bits and the recommended bits differ", IllegalArgumentException::class.java) { manager.installModePre(own, other) }
    }

    @Test
    fun aForcedModeWinsOverTheModeThatTheHostAttachesIn() {
        val manager = attach(AppManager.Mode.MIX, forced = AppManager.Mode.HOST)
        assertThrows("HOST installs only games of its own bitness", IllegalArgumentException::class.java) { manager.installModePre(other, other) }
    }
}
