package app.hook

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Process

/**
 * The component that a game's PendingIntent points at: ServiceRedirector wraps the game's intent in
 * EXTRA_GAME_INTENT with its type (2 activity, 4 service), and when the PendingIntent fires this
 * service starts the game's component through the core's activity manager.
 */
class StubVpnService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val gameIntent = intent?.getParcelableExtra<Intent>("EXTRA_GAME_INTENT")
        if (gameIntent != null) {
            val activityManager = GameServiceHolder.instance.activityManager
            when (intent.getIntExtra("com_m4399_runtime_extra_type", 0)) {
                2 -> activityManager.startActivity(gameIntent, Process.myPid(), HashMap<String, String>(), "")
                    ?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                4 -> activityManager.startService(gameIntent)
            }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
