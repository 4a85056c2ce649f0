/*
 * Wraps the framework's SystemCertificateSource object and obtains it through its static
 * getInstance method by reflection. The Method is resolved on the first call and cached, and wrap
 * and unwrap convert between the wrapper and the raw object.
 */
package app.hook;

import java.lang.reflect.Method;

@TargetClass("android.security.net.config.SystemCertificateSource")
public class SystemCertificateSourceWrapper {
    public static Class sourceClass;

    static {
        try {
            sourceClass = Class.forName("android.security.net.config.SystemCertificateSource");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object target;

    public static Object unwrap(SystemCertificateSourceWrapper instance) {
        if (instance == null) {
            return null;
        }

        return instance.target;
    }

    public static SystemCertificateSourceWrapper wrap(Object instance) {
        SystemCertificateSourceWrapper instance0 = new SystemCertificateSourceWrapper();
        instance0.target = instance;
        return instance0;
    }

    public static Method getInstanceMethod;
    public static SystemCertificateSourceWrapper getInstance() {
        try {
            if (getInstanceMethod == null) {
                // Only a no-argument getInstance declared on this class is found; lookup failures
                // become a RuntimeException.
                getInstanceMethod = sourceClass.getDeclaredMethod("getInstance");
                getInstanceMethod.setAccessible(true);
            }

            // The receiver is null for the static call, and the returned object is wrapped even if
            // it is null.
            return wrap(getInstanceMethod.invoke(null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        if (target != null) {
            return target.toString() + super.toString();
        }

        return super.toString();
    }
}
