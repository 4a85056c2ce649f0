package com.pm.api

import android.content.pm.ProviderInfo
import android.os.Bundle
import app.hook.AppManagerProvider
import app.hook.ServerInitializer
import com.pm.api.provider.ProxyShellProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShellModeTest {
    @Test
    fun inShellModeTheHostsCallsRunInTheShell() {
        val app = RuntimeEnvironment.getApplication()
        // The shell app: its provider, and its own SDK attached in HOST mode with its core.
        Robolectric.buildContentProvider(ProxyShellProvider::class.java).create(ProviderInfo().apply { authority = "com.example.shell.provider.ProxyShellProvider" })
        val shell = AppManagerProvider.hostManager
        shell.attachBaseContext(app, "com.example.shell.MainActivity", app.packageName, "com.example.shell", AppManager.Mode.HOST)
        ServerInitializer.instance.onAttach(app)

        val host = DefaultAppManager.INSTANCE
        host.attachBaseContext(app, "com.example.host.MainActivity", app.packageName, "com.example.shell", AppManager.Mode.SHELL)
        host.install("com.example.game", "target/games/game1.apk", Bundle())

        assertTrue(shell.isInstall("com.example.game"))
        assertEquals(listOf("com.example.game"), host.getAllGame())
    }
}
