package com.pm.api

import android.app.Activity
import android.os.Bundle
import app.hook.AppConfig
import app.hook.AppLifecycleCallbacks
import app.hook.CompatManager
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

/** Its own class, so its own JVM: a game started before it would stay started. */
@RunWith(RobolectricTestRunner::class)
class CompatLifecycleTest {
    @Test
    fun compatsHearAGameActivityCreatedAndThenDestroyed() = RobolectricDevice.run {
        val heard = mutableListOf<String>()
        val recorder = object : AppLifecycleCallbacks {
            override val name2 = "recorder"
            override fun onActivityCreate(activity: Activity) { heard += "create" }
            override fun onActivityDestroy(activity: Activity) { heard += "destroy" }
        }
        @Suppress("UNCHECKED_CAST")
        val shared = CompatManager::class.java.getDeclaredField("compatList").apply { isAccessible = true }.get(null) as ArrayList<AppLifecycleCallbacks>
        shared += recorder

        val started = RobolectricDevice.startGame(TestHost.attachWithGame(), "com.example.game")
        assertEquals(listOf("create"), heard)
        started.game.finish()
        RobolectricDevice.endFinished()
        assertEquals(listOf("create", "destroy"), heard)
    }
}
