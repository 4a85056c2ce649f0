/*
 * Hooks the shortcut binder service. After each reset, it points the context's shortcut manager at
 * the hook's proxy so that calls through that manager reach it.
 */
package app.hook

import android.content.Context

class ShortcutServiceHook(context: Context) : BinderServiceHook("android.content.pm.IShortcutService", "shortcut", context) {

    override fun reset() {
        super.reset()
        val shortcutReflector = TypeConverter.decode(
            ShortcutManagerReflector::class.java,
            getContext().getSystemService("shortcut")
        ) as ShortcutManagerReflector
        val proxy = getProxy()
        // Skips the write when there is no proxy or the manager already holds this proxy.
        if (proxy != null && shortcutReflector.getService() != proxy) {
            shortcutReflector.setService(proxy)
        }
    }
}
