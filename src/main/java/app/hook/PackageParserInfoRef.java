package app.hook;

import android.content.pm.PackageInfo;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * Wraps the same class as PackageParserCertRef but caches its own Method handle.
 */
@ReflectTarget("android.content.pm.PackageParser")
public class PackageParserInfoRef {
    public Object target;

    public static Object unwrap(PackageParserInfoRef ref) {
        if (ref == null) {
            return null;
        }
        return ref.target;
    }

    public static PackageParserInfoRef wrap(Object target) {
        PackageParserInfoRef ref = new PackageParserInfoRef();
        ref.target = target;
        return ref;
    }

    public static Class targetClass;
    public static Method generatePackageInfoMethod;
    static {
        try {
            targetClass = Class.forName("android.content.pm.PackageParser");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * "[I" is the JVM descriptor for int[]. Only the seven-parameter overload with a
     * FrameworkPackageUserState last matches, so that class must exist on the device.
     */
    @ReflectParams({"android.content.pm.PackageParser$Package", "[I", "int", "long", "long", "java.util.Set", "android.content.pm.pkg.FrameworkPackageUserState"})
    public static PackageInfo generatePackageInfo(Object pkg, int[] gids, int flags, long firstInstallTime, long lastUpdateTime, Set<String> grantedPermissions, Object state) {
        try {
            if (generatePackageInfoMethod == null) {
                // Every class name is resolved at first call. A missing name throws
                // ClassNotFoundException, wrapped in RuntimeException.
                generatePackageInfoMethod = targetClass.getDeclaredMethod("generatePackageInfo", Class.forName("android.content.pm.PackageParser$Package"), Class.forName("[I"), int.class, long.class, long.class, Class.forName("java.util.Set"), Class.forName("android.content.pm.pkg.FrameworkPackageUserState"));
                generatePackageInfoMethod.setAccessible(true);
            }
            // Static call. The int and long arguments are boxed for invoke, and a null result
            // passes through the cast.
            return (PackageInfo) generatePackageInfoMethod.invoke(null, pkg, gids, flags, firstInstallTime, lastUpdateTime, grantedPermissions, state);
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
