package app.hook;

import android.os.IBinder;

import java.lang.reflect.Method;

@ReflectTarget("android.os.ServiceManagerNative")
public class ServiceManagerNativeRef {
    public Object target;

    public static Object unwrap(ServiceManagerNativeRef ref) {
        if (ref == null) {
            return null;
        }
        return ref.target;
    }

    public static ServiceManagerNativeRef wrap(Object target) {
        ServiceManagerNativeRef ref = new ServiceManagerNativeRef();
        ref.target = target;
        return ref;
    }

    public static Class targetClass;
    public static Method asInterfaceMethod;
    static {
        try {
            targetClass = Class.forName("android.os.ServiceManagerNative");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns Object because no interface type is referenced at compile time. Callers must cast
     * the result.
     */
    public static Object asInterface(IBinder obj) {
        try {
            if (asInterfaceMethod == null) {
                // The lookup is cached after the first call and matches only a method declared on
                // this class.
                asInterfaceMethod = targetClass.getDeclaredMethod("asInterface", IBinder.class);
                asInterfaceMethod.setAccessible(true);
            }
            // Static call, so target is ignored. The binder is passed as given, null included.
            return asInterfaceMethod.invoke(null, obj);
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
