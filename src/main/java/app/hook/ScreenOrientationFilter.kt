/*
 * Decides from each activity's screenOrientation whether it is allowed, keeping a decision in
 * state that carries over between calls. Landscape values allow and portrait values block. Behind
 * and unspecified reuse the stored decision, or settle it from CompatManager.isSupercatOnOldSdk
 * when none is stored. An intent with the launcher category clears the state first.
 */
package app.hook

import android.content.Intent
import android.content.pm.ActivityInfo

object ScreenOrientationFilter {
    /**
     * Holds STATE_UNKNOWN, STATE_ALLOWED or STATE_BLOCKED, shared by every call because the object
     * is a singleton.
     */
    private var state = -1
    fun shouldFilter(info: ActivityInfo, intent: Intent): Boolean {
        resetOnLauncher(intent)
        return isAllowedScreen(info.screenOrientation, info.packageName)
    }

    private fun resetOnLauncher(intent: Intent) {
        val categories = intent.categories ?: return
        val iterator = categories.iterator()
        while (iterator.hasNext()) {
            if ("android.intent.category.LAUNCHER" == iterator.next()) {
                state = STATE_UNKNOWN
            }
        }
    }

    private fun isAllowedScreen(screenOrientation: Int, packageName: String): Boolean {
        var result = false
        // Landscape orientations are allowed, portrait ones are blocked
        if (screenOrientation == 0 || screenOrientation == 6 || screenOrientation == 8 || screenOrientation == 11) {
            state = STATE_ALLOWED
        } else if (screenOrientation == 1 || screenOrientation == 7 || screenOrientation == 9 || screenOrientation == 12) {
            state = STATE_BLOCKED
            return false
        } else {
            val isSupercatOnOldSdk = CompatManager.isSupercatOnOldSdk(packageName)
            // Example: after a launcher intent, behind on a Supercat package sets state 0 and
            // returns true, so a later unspecified activity also returns true.
            if (screenOrientation == 3) {
                val current = state
                if (current == -1) {
                    state = if (!isSupercatOnOldSdk) 1 else 0
                    result = isSupercatOnOldSdk
                } else if (current == 0) {
                    result = true
                }
                return result
            } else if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                val current = state
                if (current == -1) {
                    state = if (!isSupercatOnOldSdk) 1 else 0
                    result = isSupercatOnOldSdk
                } else if (current == 0) {
                    result = true
                }
            }
            // Orientations missing from both lists, such as sensor, reach this return with result
            // still false and the state unchanged.
            return result
        }
        return true
    }

    private const val STATE_UNKNOWN = -1
    private const val STATE_BLOCKED = 1
    private const val STATE_ALLOWED = 0
}
