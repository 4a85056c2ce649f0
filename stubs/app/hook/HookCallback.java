package app.hook;

/** The other callback form of the method-hook engine stand-in (see InvocationHook). */
public class HookCallback {
    public static class HookParam extends InvocationHook.InvocationState {
    }

    public void beforeHookedMethod(HookParam param) {
    }

    public void afterHookedMethod(HookParam param) {
    }
}
