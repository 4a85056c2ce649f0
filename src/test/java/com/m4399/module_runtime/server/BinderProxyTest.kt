package com.m4399.module_runtime.server

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import android.content.pm.ServiceInfo
import com.m4399.module_runtime.server.ad.IPluginManager
import com.m4399.module_runtime.server.am.IActivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Calls through each Proxy go over a real Binder transaction to the Stub, so both ends' parcelling
 * must agree.
 */
@RunWith(RobolectricTestRunner::class)
class BinderProxyTest {
    private val pluginManager = object : IPluginManager.Stub() {
        override fun isPluginHook(pkgName: String) = pkgName == "hooked"
        override fun isGameShieldEnable() = true
        override fun getGameShieldType(pkgName: String) = pkgName.length
        override fun getPluginPkgName() = "com.plugin"
        override fun isHostPluginHook(pkgName: String) = false
        override fun isHostRun(pkgName: String) = pkgName.startsWith("host")
        override fun setPluginDeathRegisterLimit(limit: Boolean) {}
        override fun isPluginAdded(pkgName: String) = false
    }

    private val activityManager = object : IActivityManager.Stub() {
        override fun getServices(maxNum: Int, flags: Int): List<ActivityManager.RunningServiceInfo> = emptyList()
        override fun activityDestroyed(intent: Intent) {}
        override fun activityStoped(target: String) {}
        override fun activityResumed(target: String) {}
        override fun getRunningAppProcesses(): List<ActivityManager.RunningAppProcessInfo> = emptyList()
        override fun getContentProvider(auth: String, hostProvider: ProviderInfo?) =
            ProviderInfo().apply { authority = "stub.$auth"; packageName = hostProvider?.packageName; applicationInfo = ApplicationInfo() }
        override fun startActivity(intent: Intent, realCpuAbis: Int, overrideConfig: MutableMap<Any?, Any?>?, callingPkg: String) =
            Intent(intent).putExtra("abis", realCpuAbis).putExtra("caller", callingPkg)
        override fun onProcessInit(hostService: ServiceInfo?, hostActivities: ActivityInfo?, hostProvider: ProviderInfo?,
                                   pluginService: ServiceInfo?, pluginActivities: ActivityInfo?, pluginProvider: ProviderInfo?) = ""
        override fun initFor64() {}
        override fun startService(service: Intent) = ComponentName("stub", service.component!!.className)
        override fun getTargetService(service: ServiceInfo) = service
        override fun bindService(service: Intent) = service
        override fun peekService(service: Intent) = service
        override fun publishService(service: Intent) = service
        override fun unbindFinished(service: Intent) = service
        override fun stopService(service: Intent) = 7
        override fun getIntentSender(intents: List<Intent>, intentFlag: Int) = intents.size == intentFlag
    }

    @Test
    fun pluginManagerProxyReachesStub() {
        val proxy = IPluginManager.Stub.Proxy(pluginManager)
        assertTrue(proxy.isPluginHook("hooked"))
        assertFalse(proxy.isPluginHook("other"))
        assertEquals(5, proxy.getGameShieldType("abcde"))
        assertEquals("com.plugin", proxy.pluginPkgName)
        assertTrue(proxy.isHostRun("host.game"))
    }

    @Test
    fun activityManagerProxyReachesStub() {
        val proxy = IActivityManager.Stub.Proxy(activityManager)
        val host = ProviderInfo().apply { packageName = "com.host"; applicationInfo = ApplicationInfo() }
        val provider = proxy.getContentProvider("game.auth", host)
        assertEquals("stub.game.auth", provider.authority)
        assertEquals("com.host", provider.packageName)
        val started = proxy.startActivity(Intent("go"), 2, null, "caller.pkg")
        assertEquals("go", started.action)
        assertEquals(2, started.getIntExtra("abis", 0))
        assertEquals("caller.pkg", started.getStringExtra("caller"))
        assertEquals("Svc", proxy.startService(Intent().setClassName("g", "Svc")).className)
        assertEquals(7, proxy.stopService(Intent()))
        assertTrue(proxy.getIntentSender(listOf(Intent(), Intent()), 2))
    }
}
