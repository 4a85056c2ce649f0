package app.hook;

import java.lang.reflect.Method;

/**
 * Only isUserLogin reaches the loaded class, and it is static, so the wrapped target plays no part
 * in it.
 */
@ReflectTarget("com.m4399.gamecenter.plugin.main.manager.user.UserCenterManager")
public class b {
    public Object target;

    public static Object unwrap(b ref) {
        if (ref == null) {
            return null;
        }
        return ref.target;
    }

    public static b wrap(Object target) {
        b ref = new b();
        ref.target = target;
        return ref;
    }

    public static Class targetClass;
    public static Method isUserLoginMethod;
    static {
        try {
            // If this throws, the class fails to initialize, and every later use of it fails as
            // well.
            targetClass = Class.forName("hjq.b");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static boolean isUserLogin() {
        try {
            if (isUserLoginMethod == null) {
                isUserLoginMethod = targetClass.getDeclaredMethod("isUserLogin");
                isUserLoginMethod.setAccessible(true);
            }
            // The receiver is null because the method is static. The boxed Boolean from invoke is
            // unboxed by the cast.
            return (boolean) isUserLoginMethod.invoke(null);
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
