/*
 * Calls the platform's static ParsingPackageUtils.parseDefault through reflection and wraps the
 * result in ParseResultWrapper. Two overloads match two signatures, one with a list argument and
 * one without. Each caches its own Method in a separate static field, so the caller must pick the
 * one the running platform declares, or the lookup fails with a RuntimeException. Class
 * initialization itself fails where the utilities class is absent.
 */
package app.hook;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

@TargetClass("com.android.server.pm.pkg.parsing.ParsingPackageUtils")
public class ParsingPackageUtilsWrapper {
    public static Class utilsClass;

    static {
        try {
            utilsClass = Class.forName("com.android.server.pm.pkg.parsing.ParsingPackageUtils");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object target;

    public static Object unwrap(ParsingPackageUtilsWrapper instance) {
        if (instance == null) {
            return null;
        }

        return instance.target;
    }

    public static ParsingPackageUtilsWrapper wrap(Object instance) {
        ParsingPackageUtilsWrapper instance0 = new ParsingPackageUtilsWrapper();
        instance0.target = instance;
        return instance0;
    }

    /**
     * Cached lookup for the five-argument signature; it stays null until the first call.
     */
    public static Method parseDefaultMethod;
    @CompatCall
    @ParameterTypes({"android.content.pm.parsing.result.ParseInput","java.io.File","int","java.util.List","boolean"})
    public static ParseResultWrapper parseDefault(Object parseInput, File file, Integer flags, List<Object> list, boolean flag) {
        try {
            if (parseDefaultMethod == null) {
                // Integer flags unboxes to int when invoked, so a null flags would fail there.
                parseDefaultMethod = utilsClass.getDeclaredMethod("parseDefault", Class.forName("android.content.pm.parsing.result.ParseInput"), Class.forName("java.io.File"), int.class, Class.forName("java.util.List"), boolean.class);
                parseDefaultMethod.setAccessible(true);
            }

            // The receiver is null because parseDefault is static; the raw result is wrapped
            // without inspection.
            return ParseResultWrapper.wrap(parseDefaultMethod.invoke(null, parseInput, file, flags, list, flag));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }


    }

    /**
     * Cached lookup for the four-argument signature, kept apart from parseDefaultMethod so both
     * can be resolved.
     */
    public static Method parseDefaultRMethod;

    /** Android 11's form, without the split permissions. */
    @CompatCall
    @ParameterTypes({"android.content.pm.parsing.result.ParseInput","java.io.File","int","boolean"})
    public static ParseResultWrapper parseDefault(Object parseInput, File file, Integer flags, boolean flag) {
        try {
            if (parseDefaultRMethod == null) {
                parseDefaultRMethod = utilsClass.getDeclaredMethod("parseDefault", Class.forName("android.content.pm.parsing.result.ParseInput"), File.class, int.class, boolean.class);
                parseDefaultRMethod.setAccessible(true);
            }
            return ParseResultWrapper.wrap(parseDefaultRMethod.invoke(null, parseInput, file, flags, flag));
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
