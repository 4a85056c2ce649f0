/*
 * After an activity is created in either of two listed packages, calls that app's static
 * ViewUtils.init with the activity as its Context.
 */
package app.hook

import android.app.Activity
import android.content.Context

class StickManCompat : AppLifecycleCallbacks {
    override val name2: String
        get() = "*"
    private val packageWhitelist = arrayOf(
        "com.clonearmies.elecubemod.stickman.ragdoll.m4399",
        "com.power.game.stickmanhero.m4399"
    )

    private fun isWhitelisted(packageName: String): Boolean {
        return packageWhitelist.contains(packageName)
    }

    override fun onActivityCreate(activity: Activity) {
        super.onActivityCreate(activity)
        val packageName = activity.packageName

        if (isWhitelisted(packageName)) {
            Logger2.debug("StickManCompat:afterActivityOnCreate 给ViewUtils主动赋值mContext")
            // There is no catch here, so a missing class or method throws out of onActivityCreate.
            // setAccessible allows a non-public init, and null is the receiver because init is
            // called as static.
            val clazz = activity.classLoader.loadClass("com.google.utils.ViewUtils")
            val method = clazz.getDeclaredMethod("init", Context::class.java)
            method.isAccessible = true
            method.invoke(null, activity)
        }
    }
}
