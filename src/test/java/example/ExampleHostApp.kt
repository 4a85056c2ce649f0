package example

import android.app.Application
import android.content.Context
import app.hook.ServerInitializer
import com.pm.api.AppManager
import com.pm.api.DefaultAppManager

/** The example host: a host app's Application, attaching the SDK in HOST mode as a host app does. */
class ExampleHostApp : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        DefaultAppManager.INSTANCE.attachBaseContext(this, "example.MainActivity", packageName, "com.example.shell", AppManager.Mode.HOST)
    }

    override fun onCreate() {
        super.onCreate()
        // Robolectric runs every process in one: the core process's services are published here.
        ServerInitializer.instance.onAttach(this)
        DefaultAppManager.INSTANCE.onCreate(this)
    }
}

/** The example host's own screen, from which it starts games. */
class MainActivity : android.app.Activity()
