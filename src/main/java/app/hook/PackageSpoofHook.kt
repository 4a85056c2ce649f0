package app.hook

import android.content.Context
import java.lang.reflect.Method

/**
 * For system calls that check the caller's package: the game's package name in the arguments is
 * replaced by the host's, under which the process really runs.
 */
open class PackageSpoofHook(hostContext: Context) : BaseHook(hostContext) {
    override fun beforeHook(receiver: Any?, method: Method, args: Array<Any?>?): Boolean {
        if (args != null) {
            for (i in args.indices) {
                if (args[i] is String && args[i] == AppConfig.packageName) {
                    args[i] = hostContext.packageName
                }
            }
        }
        return super.beforeHook(receiver, method, args)
    }
}
