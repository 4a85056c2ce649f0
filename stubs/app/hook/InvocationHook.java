package app.hook;

/**
 * Stand-in, with ClassHookHelper, for the SDK's engine that hooks methods of the game's own
 * classes (native ART method hooking, which the JVM can't do). The callbacks are written against
 * it as they would run: before and after the hooked method, on its arguments and result.
 */
public class InvocationHook {
    public static class InvocationState {
        public Object thisObject;
        public Object[] args;
        public Object result;
    }

    public void beforeHookedMethod(InvocationState param) {
    }

    public void afterHookedMethod(InvocationState param) {
    }
}
