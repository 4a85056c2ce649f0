package com.pm.api

import android.view.WindowManager
import app.hook.GameCrashReporter
import example.RobolectricDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    @Test
    fun aRealCrashOfAGameAndAnUploadedLogReachTheReportServerAndAKnownHarmlessCrashDoesNot() = RobolectricDevice.run {
        // The report server replacement, started as the README says, and the setting that points the SDK at it.
        val port = ServerSocket(0).use { it.localPort }
        val dir = Files.createTempDirectory("reports").toFile()
        val java = ProcessHandle.current().info().command().get()
        val server = ProcessBuilder(java, "stubs/server/ReportServer.java", "$port", dir.path).redirectErrorStream(true).start()
        try {
            server.inputStream.bufferedReader().readLine()
            System.setProperty("report.server", "http://127.0.0.1:$port")
            val manager = TestHost.attachWithGame()
            // As the host's Application does in a game process.
            GameCrashReporter.registerCallbacks(manager)
            val hostHandled = mutableListOf<String?>()
            manager.registerExceptionHandler { _, e -> hostHandled += e.message }
            RobolectricDevice.startGame(manager, "com.example.game")

            thread { throw WindowManager.BadTokenException("Unable to add window -- token null is not valid; is your activity running?") }.join()
            thread { throw IllegalStateException("a real game bug") }.join()
            manager.uploadLog("the host's log line")

            val reports = { dir.listFiles().orEmpty().filter { it.name.endsWith("-report.json") }.sortedBy { it.name.substringBefore('-').toInt() }.map(File::readText) }
            val deadline = System.currentTimeMillis() + 10_000
            while (reports().size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(100)
            val errors = reports().map { Regex("\"errorMessage\":\"([^\"]*)\"").find(it)!!.groupValues[1] }
            // The real crash is reported with its own message, and the harmless one not at all.
            assertEquals(listOf("a real game bug", "QuHeUploadLog"), errors.map { it.trim() })
            assertTrue("the host's log line" in reports()[1])
            // The host's handler gets the game's crashes too.
            assertTrue("a real game bug" in hostHandled)
        } finally {
            server.destroy()
        }
    }
}
