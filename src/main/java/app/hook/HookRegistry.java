package app.hook;

import android.content.Context;

import java.util.Map;

/**
 * The plain group of a service that has no method of its own to hook: the service's calls pass
 * through its proxy unchanged.
 */
public class HookRegistry extends MethodHookBase {
    public HookRegistry(Context hostContext) {
        super(hostContext);
    }

    public static void addHook(Map<String, BaseHook> hooks, BaseHook hook) {
        HookUtils.addHook(hooks, hook);
    }
}
