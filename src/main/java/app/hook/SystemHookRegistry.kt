package app.hook

import android.content.Context

/**
 * The hooks of a system content provider that a game process holds (ProviderHook.createStubProvider):
 * its queries, answered by ProviderQueryHook.
 */
class SystemHookRegistry(hostContext: Context) : MethodHookBase(hostContext) {
    override fun registerHooks(hooks: MutableMap<String?, BaseHook?>) {
        super.registerHooks(hooks)
        HookUtils.addHook(hooks, ProviderQueryHook(getHostContext()))
    }
}
