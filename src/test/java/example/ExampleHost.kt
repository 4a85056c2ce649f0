package example

import android.os.Bundle
import com.pm.api.DefaultAppManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs the example host under Robolectric and answers the commands of -Dhost.commands, separated
 * by spaces, printing each result: games, running, installed=<package>.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleHostApp::class)
class ExampleHost {
    @Test
    fun run() {
        val manager = DefaultAppManager.INSTANCE
        for (command in System.getProperty("host.commands", "games running").split(' ').filter { it.isNotEmpty() }) {
            val input = command.substringAfter('=', "")
            val result: Any = when (command.substringBefore('=')) {
                "games" -> manager.getAllGame()
                "running" -> manager.getRunningApps()
                "installed" -> manager.isInstall(input)
                "install" -> manager.install(input.substringBefore(','), input.substringAfter(','), Bundle()).let { "done" }
                else -> "unknown command"
            }
            println("$command: $result")
        }
    }
}
