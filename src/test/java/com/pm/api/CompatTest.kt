package com.pm.api

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import app.hook.AppRuntime
import app.hook.AppLifecycleCallbacks
import app.hook.CompatManager
import app.hook.VendingUpdateGuard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CompatTest {
    @Test
    fun aGamesOwnCompatIsAskedFirstAndTheFirstThatTakesTheCallEndsTheWalk() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val asked = mutableListOf<String>()
        fun compat(pkg: String, takes: Boolean) = object : AppLifecycleCallbacks {
            override val name2 = pkg
            override fun consumeBackPress(activity: Activity): Boolean = takes.also { asked += pkg }
        }
        @Suppress("UNCHECKED_CAST")
        val shared = CompatManager::class.java.getDeclaredField("compatList").apply { isAccessible = true }.get(null) as ArrayList<AppLifecycleCallbacks>
        @Suppress("UNCHECKED_CAST")
        val byPackage = CompatManager::class.java.getDeclaredField("compatsByPackage").apply { isAccessible = true }.get(null) as MutableMap<String, AppLifecycleCallbacks>
        shared.add(0, compat("*", true))
        shared.add(compat("last", true))

        CompatManager.register(byPackage, compat(activity.packageName, false))
        assertTrue(CompatManager.consumeBackPress(activity))
        assertEquals(listOf(activity.packageName, "*"), asked)

        asked.clear()
        CompatManager.register(byPackage, compat(activity.packageName, true))
        assertTrue(CompatManager.consumeBackPress(activity))
        assertEquals(listOf(activity.packageName), asked)
    }

    @Test
    fun theAdSdksTransparentActivityIsClosedOnCreate() {
        val game = Intent().setComponent(ComponentName("com.example.game", "com.anythink.china.activity.TransparentActivity"))
        val activity = Robolectric.buildActivity(Activity::class.java, Intent().putExtra("EXTRA_GAME_INTENT", game)).get()
        CompatManager.onActivityCreate(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun thePlayStoresAutomaticUpdatesAreTurnedOffAsItsContextIsAttached() {
        val app = RuntimeEnvironment.getApplication()
        val store = object : ContextWrapper(app) {
            override fun getPackageName() = "com.android.vending"
        }
        VendingUpdateGuard().onAttachContext(store)
        assertFalse(app.getSharedPreferences("finsky", Context.MODE_PRIVATE).getBoolean("auto_update_enabled", true))
    }

    @Test
    fun theGameCentersWrappedLifecycleCallbacksAnswerKeepTheIntentAndUnregister() {
        val before = AppRuntime.packageName
        AppRuntime.packageName = "com.plugingame.demo"
        try {
            val controller = Robolectric.buildActivity(Activity::class.java, Intent("kept"))
            val activity = controller.get()
            val calls = mutableListOf<String>()
            val callback = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) = throw IllegalStateException("failed in android.os.BaseBundle.unparcel")
                override fun onActivityResumed(activity: Activity) { calls += "resumed" }
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            }
            activity.application.registerActivityLifecycleCallbacks(callback)
            // CallbackRegistry2 wraps the application's callbacks at the next activity event.
            CompatManager.shouldSkipActivity(activity)
            @Suppress("UNCHECKED_CAST")
            val registered = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks").apply { isAccessible = true }.get(activity.application) as List<Any>
            assertTrue(registered.last().let { it is java.lang.reflect.Proxy && it.toString().isNotEmpty() })

            // A failed unparcel in a callback other than onActivityCreated leaves the activity's intent.
            controller.create().start()
            assertEquals("kept", activity.intent.action)

            activity.application.unregisterActivityLifecycleCallbacks(callback)
            controller.resume()
            assertEquals(emptyList<String>(), calls)
        } finally {
            AppRuntime.packageName = before
        }
    }
}
