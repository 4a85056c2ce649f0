/*
 * Logs the extra_id and extra_label extras of the shortcut-create broadcast and ignores other
 * actions.
 */
package app.hook

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ShortcutReceiver : BroadcastReceiver() {
    private val tag = "shortcut"
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.m4399.shortcut.create" -> {
                // A missing extra gives null, which the log line shows as "null".
                val extra = intent.getStringExtra("extra_id")
                val label = intent.getStringExtra("extra_label")
                PluginLogger.logTagged(tag, "创建成功 onReceive: ${extra} --- ${label}")
            }
        }
    }

}
