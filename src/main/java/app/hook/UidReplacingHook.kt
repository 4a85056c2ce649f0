/*
 * Before the real call, replaces the last argument equal to Int 0 with this process's uid, unless
 * that argument is the first one.
 */
package app.hook

import android.content.Context
import android.os.Process
import java.lang.reflect.Method

abstract class UidReplacingHook(hostContext: Context) : BaseHook(hostContext) {

    override fun beforeHook(receiver: Any?, method: Method, args: Array<Any?>?): Boolean {
        if (args != null && args.isNotEmpty()) {
            var uidIndex = -1
            for (i in args.indices) {
                // Boxed equality, so only an Integer 0 matches, and a Long 0L does not.
                if (args[i] == 0) {
                    uidIndex = i
                }
            }
            // Index 0 is never replaced: for (0, "x", 0), only index 2 changes.
            if (uidIndex > 0) {
                args[uidIndex] = Process.myUid()
            }
        }
        return super.beforeHook(receiver, method, args)
    }
}
