package app.hook;

import java.lang.reflect.Member;

/**
 * Both callbacks do nothing by default, so a subclass overrides only the phase it needs.
 */
abstract public class MethodHook {
    /**
     * Handle tied to one hook record and to the enclosing MethodHook. unhook removes exactly that
     * pair from the shared dispatcher.
     */
    public class Unhooker {
        private final HookDispatcher.HookRecord hookRecord;

        public Unhooker(HookDispatcher.HookRecord hookRecord) {
            this.hookRecord = hookRecord;
        }

        public MethodHook getHook() {
            return MethodHook.this;
        }

        public Member getMethod() {
            return hookRecord.method;
        }

        public void unhook() {
            HookDispatcher.getDispatcher().removeHook(hookRecord, MethodHook.this);
        }
    }

    /**
     * Called before the hooked method runs.
     *
     * @param param The information of the hooked method
     * @throws Throwable when beforeHookedMethod occurs error
     */
    public void beforeHookedMethod(HookDispatcher.CallFrame param) throws Throwable {
    }

    /**
     * Called after the hooked method runs.
     *
     * @param param The information of the hooked method
     * @throws Throwable when afterHookedMethod occurs error
     */
    public void afterHookedMethod(HookDispatcher.CallFrame param) throws Throwable {
    }
}
