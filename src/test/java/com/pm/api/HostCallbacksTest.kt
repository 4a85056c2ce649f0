package com.pm.api

import android.Manifest
import android.app.Activity
import android.app.ActivityThread
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.ServiceManager
import android.permission.IPermissionManager
import app.hook.AppConfig
import com.example.game.FrameworkQuestions
import com.pm.api.compat.login.OAuthCallback
import com.pm.api.core.AppCallback
import com.pm.api.intercept.Interceptor
import com.pm.api.stack.StackCallBack
import example.RobolectricDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Method

@RunWith(RobolectricTestRunner::class)
class HostCallbacksTest {
    @Test
    fun theHostsCallbacksAndInterceptorAreCalledFromTheGame() = RobolectricDevice.run {
        val manager = TestHost.attachWithGame()
        val app = RuntimeEnvironment.getApplication()
        val seen = mutableListOf<String>()
        manager.registerAppCallback(object : AppCallback {
            override fun afterApplicationCreate(packageName: String, processName: String, application: Application) {
                seen += "created $packageName"
            }

            override fun callActivityOnCreate(activity: Activity) {
                seen += "activity ${activity.componentName.shortClassName}"
            }
        })
        RobolectricDevice.startGame(manager, "com.example.game")
        assertEquals(listOf("created com.example.game", "activity .MainActivity"), seen)

        // In the game process: an interceptor on the package service, whose answer replaces the call's.
        manager.registerServiceIH("package", "getPackageInfo", object : Interceptor {
            override fun after(target: Any, method: Method, result: Any?, vararg args: Any?): Any? =
                PackageInfo().apply { versionName = "seen " + (result as PackageInfo).versionName }
        })
        assertEquals("seen 1.0", ActivityThread.getPackageManager().getPackageInfo("com.example.game", 0L, 0).versionName)

        // A permission that the game checks is told to the host's stack callback.
        manager.registerStackCallBack(object : StackCallBack {
            override fun getCheckPermissionStack(permissionName: String, stack: String) {
                seen += "checked $permissionName"
            }
        })
        IPermissionManager.Stub.asInterface(ServiceManager.getService("permissionmgr")).checkPermission("com.example.game", Manifest.permission.CAMERA, null, 0)
        assertEquals("checked android.permission.CAMERA", seen.last())

        // The game's login goes to the page that the host's login callback names.
        val login = ComponentName(app, "com.example.host.LoginActivity")
        manager.registerGameLoginCallback(object : OAuthCallback {
            override fun replaceLoginInfo(intent: Intent) = login
            override fun switchUser(intent: Intent): ComponentName? = null
        })
        assertEquals(login, FrameworkQuestions.logIn(AppConfig.initialApplication!!).component)
    }
}
