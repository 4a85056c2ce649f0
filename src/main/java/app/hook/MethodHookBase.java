package app.hook;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A group of method hooks for one service or object: registerHooks puts each hook into the
 * group's map under its hookName, and the ProxyHook that the group is added to takes them all.
 * The base group adds none.
 */
public class MethodHookBase {
    protected final Context mContext;
    /** This group's hooks by name; a subclass may fill it at construction too. */
    protected final Map<String, BaseHook> hooks = new HashMap<>();

    public MethodHookBase() {
        this(null);
    }

    public MethodHookBase(Context hostContext) {
        this.mContext = hostContext;
    }

    public Context getHostContext() {
        return mContext;
    }

    public Context getHookContext() {
        return mContext;
    }

    public Context getContext() {
        return mContext;
    }

    public void registerHooks(Map<String, BaseHook> hooks) {
    }

    public static void addHook(Map<String, BaseHook> hooks, BaseHook hook) {
        HookUtils.addHook(hooks, hook);
    }
}
