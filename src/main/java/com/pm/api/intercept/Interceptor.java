package com.pm.api.intercept;

import java.lang.reflect.Method;

/**
 * Called around a hooked service method in the game process.
 */
public interface Interceptor {
    /**
     * A non-null result is returned in place of the call.
     */
    default Object before(Object target, Method method, Object... args) {
        return null;
    }

    /**
     * A non-null result replaces the call's result.
     */
    default Object after(Object target, Method method, Object result, Object... args) {
        return null;
    }
}
