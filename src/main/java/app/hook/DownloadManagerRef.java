package app.hook;

/**
 * Reflection wrapper around one DownloadManager, held in target; its package name decides whose
 * downloads the provider answers.
 */
@TargetClass("android.app.DownloadManager")
public class DownloadManagerRef {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.app.DownloadManager");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(DownloadManagerRef x) {
    if (x == null) return null;
    return x.target;
  }

  public static DownloadManagerRef wrap(Object o) {
    DownloadManagerRef x = new DownloadManagerRef();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Field packageNameField = null;

  private static java.lang.reflect.Field packageNameLookup() throws Exception {
    if (packageNameField == null) {
      packageNameField = targetClass.getDeclaredField("mPackageName");
      packageNameField.setAccessible(true);
    }
    return packageNameField;
  }

  public String getPackageName() {
    try {
      return (String) packageNameLookup().get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setPackageName(String value) {
    try {
      packageNameLookup().set(target, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
