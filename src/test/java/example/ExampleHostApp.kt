package example

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import app.hook.AppManagerProvider
import app.hook.ServerInitializer
import com.pm.api.AppManager
import com.pm.api.DefaultAppManager
import com.pm.api.provider.ProxyShellProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The example host: a host app's Application, attaching the SDK as a host app does, in the mode
 * that -Dhost.mode names (HOST unless told).
 */
class ExampleHostApp : Application() {
    private val mode = AppManager.Mode.valueOf(System.getProperty("host.mode", "HOST"))

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        DefaultAppManager.INSTANCE.attachBaseContext(this, "example.MainActivity", packageName, "com.example.shell", mode)
    }

    override fun onCreate() {
        super.onCreate()
        // Robolectric runs every process in one: the shell app's and the core process's (the
        // shell's own in SHELL mode) are started here.
        if (mode != AppManager.Mode.HOST) ExampleShell.start(this)
        ServerInitializer.instance.onAttach(this)
        DefaultAppManager.INSTANCE.onCreate(this)
    }
}

/**
 * The shell app of SHELL and MIX modes, a second package that carries the SDK: it is installed,
 * declares the SDK's ProxyShellProvider and attaches its SDK in HOST mode. In Robolectric's one
 * process it shares the host's SDK and files.
 */
object ExampleShell {
    fun start(app: Application) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.shell" })
        Robolectric.buildContentProvider(ProxyShellProvider::class.java).create(ProviderInfo().apply { authority = "com.example.shell.provider.ProxyShellProvider" })
        AppManagerProvider.hostManager.attachBaseContext(app, "com.example.shell.MainActivity", app.packageName, "com.example.shell", AppManager.Mode.HOST)
    }
}

/** The example host's own screen, from which it starts games. */
class MainActivity : android.app.Activity()
