package com.pm.api

import android.os.Bundle
import app.hook.AppConfig
import example.RobolectricDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CompatStartTest {
    @Test
    fun aGameThatCompatManagerNamesRunsUnderTheHostsPackage() = RobolectricDevice.run {
        TestHost.attach(withCore = true)
        val manager = DefaultAppManager.INSTANCE
        manager.install("com.mobbanana.kbnn2.m4399", "target/games/mobbanana.apk", Bundle())
        RobolectricDevice.startGame(manager, "com.mobbanana.kbnn2.m4399")
        assertEquals(RuntimeEnvironment.getApplication().packageName, AppConfig.initialApplication!!.basePackageName)
    }
}
