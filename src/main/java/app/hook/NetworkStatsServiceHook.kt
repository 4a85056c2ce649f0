/*
 * Hooks android.net.INetworkStatsService, paired with the name "netstats".
 */
package app.hook

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("InlinedApi")
class NetworkStatsServiceHook(context: Context) :
    ServiceHook("android.net.INetworkStatsService", "netstats", context)
