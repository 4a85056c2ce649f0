package app.hook;

import java.lang.reflect.Method;

@ReflectTarget("android.os.Process")
public class ProcessRef {
    public Object target;

    public static Object unwrap(ProcessRef ref) {
        if (ref == null) {
            return null;
        }
        return ref.target;
    }

    public static ProcessRef wrap(Object target) {
        ProcessRef ref = new ProcessRef();
        ref.target = target;
        return ref;
    }

    public static Class targetClass;
    public static Method setArgV0Method;
    static {
        try {
            // A lookup failure here surfaces as a class initialization error, not as a failure of
            // setArgV0.
            targetClass = Class.forName("android.os.Process");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Static call, so any wrapped target is ignored. The string is passed through as given, null
     * included.
     */
    public static void setArgV0(String val) {
        try {
            if (setArgV0Method == null) {
                setArgV0Method = targetClass.getDeclaredMethod("setArgV0", String.class);
                // The lookup happens once and is cached. setAccessible(true) lets a non-public
                // method be called.
                setArgV0Method.setAccessible(true);
            }
            setArgV0Method.invoke(null, val);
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
