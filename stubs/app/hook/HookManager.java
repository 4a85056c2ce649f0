package app.hook;

/** The entry of the method-hook engine stand-in (see ClassHookHelper). */
public final class HookManager {
    private HookManager() {
    }

    public static ClassHookHelper getHooker() {
        return new ClassHookHelper(Thread.currentThread().getContextClassLoader());
    }

    public static void log(String message) {
        PluginLogger.INSTANCE.print(message);
    }
}
