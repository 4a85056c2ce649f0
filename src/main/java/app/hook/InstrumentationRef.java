package app.hook;

import java.lang.reflect.Field;

@ReflectTarget("android.app.Instrumentation")
public class InstrumentationRef {
    public Object target;

    public static Object unwrap(InstrumentationRef ref) {
        if (ref == null) {
            return null;
        }
        return ref.target;
    }

    public static InstrumentationRef wrap(Object target) {
        InstrumentationRef ref = new InstrumentationRef();
        ref.target = target;
        return ref;
    }

    public static Class targetClass;
    private Object extra;
    public static Field mThreadField;
    static {
        try {
            targetClass = Class.forName("android.app.Instrumentation");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The value comes back untyped as Object. A null target throws NullPointerException, wrapped
     * in RuntimeException.
     */
    public Object getMThread() {
        try {
            if (mThreadField == null) {
                mThreadField = targetClass.getDeclaredField("mThread");
                mThreadField.setAccessible(true);
            }
            return mThreadField.get(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Shares the cached Field with getMThread. The value goes through ReflectUtils.unwrap before
     * it is written.
     */
    public void setMThread(Object val) {
        try {
            if (mThreadField == null) {
                mThreadField = targetClass.getDeclaredField("mThread");
                mThreadField.setAccessible(true);
            }
            mThreadField.set(target, ReflectUtils.unwrap(val));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        // The wrapper's own identity text follows the target's text with no separator, e.g. "X"
        // then "app.hook.InstrumentationRef@1b2c".
        if (target != null) {
            return new StringBuffer().append(target.toString()).append(super.toString()).toString();
        } else {
            return super.toString();
        }
    }

}
