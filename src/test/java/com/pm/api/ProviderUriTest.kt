package com.pm.api

import android.net.Uri
import com.m4399.module_runtime.app.hook.provider.ContentProviderStubBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderUriTest {
    @Test
    fun aGameProvidersUriGoesToItsStubWithItsAuthorityPathAndQuery() {
        TestHost.attachWithGame()

        val proxy = ContentProviderStubBase.buildProxyUri(Uri.parse("content://com.example.game.provider/scores/7?top=3"))

        assertEquals("content://com.m4399.module_runtime.pluginGame.ContentProviderStub/com.example.game.provider/scores/7?top=3", proxy.toString())
    }
}
