package app.hook;

import java.lang.reflect.Method;

/**
 * Stand-in for the SDK's native method-hook engine: it finds the classes and methods asked for,
 * in the game's class loader, but hooks nothing, since the JVM can't patch a method in place.
 */
public class ClassHookHelper {
    private final ClassLoader classLoader;

    public ClassHookHelper(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /** The parameter types of the first method of that name, or null when there is none. */
    public Class<?>[] getMethodParamTypes(String className, String methodName) {
        try {
            for (Method method : Class.forName(className, false, classLoader).getDeclaredMethods()) {
                if (method.getName().equals(methodName)) {
                    return method.getParameterTypes();
                }
            }
        } catch (ClassNotFoundException | LinkageError ignored) {
        }
        return null;
    }

    public void hookMethodLazy(String className, String methodName, Object callback, Class<?>... parameterTypes) {
        HookManager.log("no method hook engine: " + className + "." + methodName + " not hooked");
    }

    public void hookConstructor(String className, Object callback, Class<?>... parameterTypes) {
        HookManager.log("no method hook engine: " + className + " constructor not hooked");
    }
}
