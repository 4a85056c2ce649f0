package app.hook;

import java.lang.reflect.Method;

@ReflectTarget("com.android.internal.os.ClassLoaderFactory")
public class ClassLoaderFactoryRef {
    public Object target;

    public static Object unwrap(ClassLoaderFactoryRef ref) {
        if (ref == null) {
            return null;
        }
        return ref.target;
    }

    public static ClassLoaderFactoryRef wrap(Object target) {
        ClassLoaderFactoryRef ref = new ClassLoaderFactoryRef();
        ref.target = target;
        return ref;
    }

    public static Class targetClass;
    public static Method createClassloaderNamespaceMethod;
    static {
        try {
            targetClass = Class.forName("com.android.internal.os.ClassLoaderFactory");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The argument order must match the seven declared parameter types exactly. A wrong order
     * finds no method and fails at the first call.
     */
    public static String createClassloaderNamespace(ClassLoader classLoader, int targetSdkVersion, String librarySearchPath, String libraryPermittedPath, boolean isShared, String classLoaderParent, String classLoaderName) {
        try {
            if (createClassloaderNamespaceMethod == null) {
                createClassloaderNamespaceMethod = targetClass.getDeclaredMethod("createClassloaderNamespace", ClassLoader.class, int.class, String.class, String.class, boolean.class, String.class, String.class);
                createClassloaderNamespaceMethod.setAccessible(true);
            }
            // The String result passes through unchanged, null included. Errors thrown inside the
            // called method come back wrapped as InvocationTargetException.
            return (String) createClassloaderNamespaceMethod.invoke(null, classLoader, targetSdkVersion, librarySearchPath, libraryPermittedPath, isShared, classLoaderParent, classLoaderName);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        if (target != null) {
            return new StringBuffer().append(target.toString()).append(super.toString()).toString();
        } else {
            return super.toString();
        }
    }

}
