package com.pm.api

import app.hook.GameServiceHolder
import com.m4399.module_runtime.server.ServiceManagerProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostAttachTest {
    @Test
    fun hostAttachesInHostModeAndReachesTheCoreServices() {
        TestHost.attach(withCore = true)
        val manager = DefaultAppManager.INSTANCE

        assertEquals(AppManager.Mode.HOST, DefaultAppManager.forceMode)
        assertFalse(manager.isInstall("com.example.game"))
        assertFalse(manager.getAllGame().contains("com.example.absent"))
        assertFalse(GameServiceHolder.instance.packageManager.isPluginPackage("com.example.game"))
    }

    @Test(expected = ServiceManagerProvider.UnsupportedMethodException::class)
    fun coreProviderRefusesAMethodOtherThanGetServiceManager() {
        ServiceManagerProvider().call("getService", null, null)
    }
}
