package com.pm.api

import android.app.ActivityThread
import android.app.NotificationManager
import android.os.IDeviceIdentifiersPolicyService
import android.os.ServiceManager
import android.os.storage.IStorageManager
import app.hook.AppConfig
import app.hook.DataDirs
import app.hook.GameRuntime
import app.hook.HookInstaller2
import app.hook.NotificationServiceProxy
import app.hook.PackageManagerHook2
import app.hook.PluginHook
import app.hook.StorageManagerHook
import com.example.game.FrameworkQuestions
import example.RobolectricDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GameHooksTest {
    @Test
    fun whatAGameAsksOfTheFrameworkIsAnsweredFromTheVirtualEnvironment() = RobolectricDevice.run {
        val manager = TestHost.attachWithGame()
        RobolectricDevice.startGame(manager, "com.example.game")
        val game = AppConfig.initialApplication!!
        val host = RuntimeEnvironment.getApplication().packageName
        // No compat names the game: it runs under its own package.
        assertEquals("com.example.game", game.basePackageName)
        for (hook in listOf(PackageManagerHook2::class.java, StorageManagerHook::class.java, NotificationServiceProxy::class.java)) {
            assertNotNull(hook.simpleName, HookInstaller2.findHook(hook)!!.stub)
        }

        // Its own package, from the core (the device has no such package).
        assertEquals("1.0", ActivityThread.getPackageManager().getPackageInfo("com.example.game", 0L, 0).versionName)
        // Its files, kept in its user dir; the device's empty volume list answers the game's storage.
        assertEquals(File(DataDirs.getUserDataDir("com.example.game"), "files").path, PluginHook.getInstance().redirectedPath(game.filesDir.path))
        val storage = IStorageManager.Stub.asInterface(ServiceManager.getService("mount"))
        assertEquals(GameRuntime.externalStorageDir, storage.getVolumeList(0, "com.example.game", 0).single().pathFile)
        // The device refuses the host its identifiers: the game gets an empty one instead of the refusal.
        val identifiers = IDeviceIdentifiersPolicyService.Stub.asInterface(ServiceManager.getService("device_identifiers"))
        assertEquals("", identifiers.getSerialForPackage("com.example.game", null))
        // A notification is posted under the host.
        NotificationManager.getService().enqueueNotificationWithTag("com.example.game", "com.example.game", null, 1, FrameworkQuestions.notification(game), 0)
        assertEquals(host, RobolectricDevice.posted.single().first)
    }
}
