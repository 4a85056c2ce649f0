package app.hook;

/**
 * Reflection wrapper around the package user state that PackageParser.generatePackageInfo takes
 * from API 33 on.
 */
@TargetClass("android.content.pm.pkg.FrameworkPackageUserState")
public class PackageUserStateWrapper {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.content.pm.pkg.FrameworkPackageUserState");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(PackageUserStateWrapper x) {
    if (x == null) return null;
    return x.target;
  }

  public static PackageUserStateWrapper wrap(Object o) {
    PackageUserStateWrapper x = new PackageUserStateWrapper();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Field defaultField = null;

  private static java.lang.reflect.Field defaultLookup() throws Exception {
    if (defaultField == null) {
      defaultField = targetClass.getDeclaredField("DEFAULT");
      defaultField.setAccessible(true);
    }
    return defaultField;
  }

  public static Object getDefault() {
    try {
      return defaultLookup().get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
