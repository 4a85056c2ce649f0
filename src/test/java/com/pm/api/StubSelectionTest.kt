package com.pm.api

import android.content.Intent
import android.os.Bundle
import app.hook.HookStateException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StubSelectionTest {
    private fun stubOf(preview: Intent): Intent = preview.getParcelableExtra("EXTRA_STUB_INTENT")!!

    @Test
    fun aStubMatchesTheGameActivitysOrientationAndLaunchMode() {
        val manager = TestHost.attachWithGame()
        manager.install("com.example.game2", "target/games/game2.apk", Bundle())

        // game1's launcher is portrait, game2's landscape: each gets a stub and a preview of its shape.
        val portrait = manager.getStartIntent("com.example.game", Bundle())!!
        assertEquals("com.m4399.module_runtime.server.am.WindowPreview", portrait.component!!.className)
        assertEquals("com.m4399.module_runtime.stub.StubActivity\$Portrait0", stubOf(portrait).component!!.className)
        val landscape = manager.getStartIntent("com.example.game2", Bundle())!!
        assertEquals("com.m4399.module_runtime.server.am.WindowPreviewLandscape", landscape.component!!.className)
        assertEquals("com.m4399.module_runtime.stub.StubActivity\$Landscape0", stubOf(landscape).component!!.className)

        // No stub is singleTask: refused whether or not the game's process has started by then.
        val task = Intent().setClassName("com.example.game2", "com.example.game2.TaskActivity").setPackage("com.example.game2")
        assertThrows(HookStateException::class.java) { manager.getStartIntentByIntent(task) }
    }
}
