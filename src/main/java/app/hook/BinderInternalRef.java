package app.hook;

import android.os.IBinder;

import java.lang.reflect.Method;

@ReflectTarget("com.android.internal.os.BinderInternal")
public class BinderInternalRef {
    public Object target;

    public static Object unwrap(BinderInternalRef ref) {
        if (ref == null) {
            return null;
        }
        return ref.target;
    }

    public static BinderInternalRef wrap(Object target) {
        BinderInternalRef ref = new BinderInternalRef();
        ref.target = target;
        return ref;
    }

    public static Class targetClass;
    public static Method getContextObjectMethod;
    static {
        try {
            targetClass = Class.forName("com.android.internal.os.BinderInternal");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Static, so the wrapped target is ignored. The cast fails, wrapped, if the result is not an
     * IBinder.
     */
    public static final IBinder getContextObject() {
        try {
            if (getContextObjectMethod == null) {
                getContextObjectMethod = targetClass.getDeclaredMethod("getContextObject");
                // The lookup runs once and is cached. Only a method declared on this class itself
                // matches.
                getContextObjectMethod.setAccessible(true);
            }
            return (IBinder) getContextObjectMethod.invoke(null);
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
