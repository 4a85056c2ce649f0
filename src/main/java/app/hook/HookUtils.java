package app.hook;

import java.util.Map;

public final class HookUtils {
    private HookUtils() {
    }

    /** A later hook of the same name replaces the earlier one. */
    public static void addHook(Map<String, BaseHook> hooks, BaseHook hook) {
        hooks.put(hook.getHookName(), hook);
    }
}
