package app.hook;

import java.lang.reflect.Method;

@ReflectTarget("android.content.pm.PackageParser")
public class PackageParserCertRef {
    public Object target;

    public static Object unwrap(PackageParserCertRef ref) {
        if (ref == null) {
            return null;
        }
        return ref.target;
    }

    public static PackageParserCertRef wrap(Object target) {
        PackageParserCertRef ref = new PackageParserCertRef();
        ref.target = target;
        return ref;
    }

    public static Class targetClass;
    public static Method collectCertificatesMethod;
    static {
        try {
            targetClass = Class.forName("android.content.pm.PackageParser");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The parameter type is resolved by name when the method is first called. A missing nested
     * class therefore fails that call, not the loading of this class.
     */
    @ReflectParams({"android.content.pm.PackageParser$Package", "boolean"})
    public void collectCertificates(Object pkg, boolean skipVerify) {
        try {
            if (collectCertificatesMethod == null) {
                collectCertificatesMethod = targetClass.getDeclaredMethod("collectCertificates", Class.forName("android.content.pm.PackageParser$Package"), boolean.class);
                collectCertificatesMethod.setAccessible(true);
            }
            // This is an instance call, so target must hold a parser object. The primitive boolean
            // is boxed for invoke and unboxed on the other side.
            collectCertificatesMethod.invoke(target, pkg, skipVerify);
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
