/*
 * Reads the extra_id string as a package name, passes it to DefaultAppManager.start with empty
 * arguments, then finishes whether or not it was present.
 */
package app.hook

import android.app.Activity
import android.os.Bundle
import com.pm.api.DefaultAppManager

class AppLaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("extra_id")?.let { pkg ->
            DefaultAppManager.getInstance().start(pkg, Bundle(), false, IntArray(0))
        }
        finish()
    }
}
