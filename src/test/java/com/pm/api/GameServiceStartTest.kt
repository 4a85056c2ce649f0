package com.pm.api

import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import app.hook.ActivityManagerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameServiceStartTest {
    @Test
    fun aGamesServiceStartsInAStubThatStandsForIt() {
        val app = TestHost.attach(withCore = true)
        DefaultAppManager.INSTANCE.install("com.example.game", "target/games/game1.apk", Bundle())
        val service = Intent().setClassName("com.example.game", "com.example.game.GameService")

        val started = ActivityManagerService.startService(service)

        assertEquals("com.example.game.GameService", started!!.className)
        val stub = shadowOf(app).peekNextStartedService()
        assertEquals("com.m4399.module_runtime.stub.StubService\$0", stub.component!!.className)
        assertEquals("com.example.game.GameService", stub.getParcelableExtra<Intent>("EXTRA_GAME_INTENT")!!.component!!.className)
        val stubInfo = ServiceInfo().apply { packageName = stub.component!!.packageName; name = stub.component!!.className }
        assertEquals("com.example.game.GameService", ActivityManagerService.getTargetService(stubInfo)!!.name)

        // Once stopped, the stub no longer stands for the game's service.
        assertEquals(1, ActivityManagerService.stopService(service))
        assertNull(ActivityManagerService.getTargetService(stubInfo))
    }
}
