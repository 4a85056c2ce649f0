package com.pm.api

import android.net.Uri
import com.m4399.module_runtime.app.hook.provider.ContentProviderStubBase
import example.RobolectricDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowCloseGuard

@RunWith(RobolectricTestRunner::class)
class ProviderUriTest {
    @Test
    fun aGameProvidersUriGoesToItsStubWithItsAuthorityPathAndQuery() {
        TestHost.attachWithGame()

        val proxy = ContentProviderStubBase.buildProxyUri(Uri.parse("content://com.example.game.provider/scores/7?top=3"))

        assertEquals("content://com.m4399.module_runtime.pluginGame.ContentProviderStub/com.example.game.provider/scores/7?top=3", proxy.toString())
    }

    @Test
    fun theHostReadsAGamesProviderThroughItsStubAndAnAuthorityThatNoGameHoldsIsRefused() = RobolectricDevice.run {
        val manager = TestHost.attachWithGame()
        ShadowCloseGuard.reset()

        val rows = RobolectricDevice.onBinderThread {
            manager.acquireUnstableContentProviderClient("com.example.game.provider")!!.use { client ->
                client.query(Uri.parse("content://com.example.game.provider/scores"), null, null, null, null)!!.use { cursor ->
                    generateSequence { if (cursor.moveToNext()) "${cursor.getString(1)} ${cursor.getString(2)}" else null }.toList()
                }
            }
        }

        // The game's own provider made them, in the game's package, for the path asked for.
        assertEquals(listOf("com.example.game /scores", "com.example.game /scores"), rows)
        // The stub released the client that it took for the game's provider.
        assertEquals(emptyList<Throwable>(), ShadowCloseGuard.getErrors())
        val refused = assertThrows(IllegalArgumentException::class.java) { manager.acquireContentProviderClient("com.nosuch.provider") }
        assertEquals("未安装包含该provider游戏: com.nosuch.provider", refused.message)
    }
}
