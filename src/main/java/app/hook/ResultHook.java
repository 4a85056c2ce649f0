/*
 * A MethodHook whose after-call step replaces the hooked call's result with the value from
 * getResult. Its before-call step is a final no-op.
 */
package app.hook;

public abstract class ResultHook extends MethodHook {

    public abstract Object getResult(HookDispatcher.CallFrame callFrame) throws Throwable;

    @Override
    public final void afterHookedMethod(HookDispatcher.CallFrame param) {
        try {
            // If getResult throws, the throwable is stored in the call frame in place of a result.
            param.setResult(getResult(param));
        }catch (Throwable throwable) {
            param.setThrowable(throwable);
        }
    }

    @Override
    public final void beforeHookedMethod(HookDispatcher.CallFrame param) {
    }

    /**
     * The captured object is returned unchanged on every call.
     */
    public static ResultHook constantHook(Object result) {
        return new ResultHook() {
            @Override
            public Object getResult(HookDispatcher.CallFrame callFrame) {
                return result;
            }
        };
    }

    /**
     * Shared instance that makes the hooked call yield null.
     */
    public static final ResultHook noOpHook = new ResultHook() {
        @Override
        public Object getResult(HookDispatcher.CallFrame callFrame) {
            return null;
        }
    };
}
