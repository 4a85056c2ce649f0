package app.hook;

import java.io.File;

/**
 * Reflection wrapper around one framework ContextImpl, held in target. Field lookups are cached in
 * static fields; every failure is rethrown as an unchecked RuntimeException.
 */
@TargetClass("android.app.ContextImpl")
public class ContextImplWrapper {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.app.ContextImpl");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(ContextImplWrapper x) {
    if (x == null) return null;
    return x.target;
  }

  public static ContextImplWrapper wrap(Object o) {
    ContextImplWrapper x = new ContextImplWrapper();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Field basePackageNameField = null;

  private static java.lang.reflect.Field basePackageNameLookup() throws Exception {
    if (basePackageNameField == null) {
      basePackageNameField = targetClass.getDeclaredField("mBasePackageName");
      basePackageNameField.setAccessible(true);
    }
    return basePackageNameField;
  }

  public String getBasePackageName() {
    try {
      return (String) basePackageNameLookup().get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setBasePackageName(String value) {
    try {
      basePackageNameLookup().set(target, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Field opPackageNameField = null;

  private static java.lang.reflect.Field opPackageNameLookup() throws Exception {
    if (opPackageNameField == null) {
      opPackageNameField = targetClass.getDeclaredField("mOpPackageName");
      opPackageNameField.setAccessible(true);
    }
    return opPackageNameField;
  }

  public String getOpPackageName() {
    try {
      return (String) opPackageNameLookup().get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setOpPackageName(String value) {
    try {
      opPackageNameLookup().set(target, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Field databasesDirField = null;

  private static java.lang.reflect.Field databasesDirLookup() throws Exception {
    if (databasesDirField == null) {
      databasesDirField = targetClass.getDeclaredField("mDatabasesDir");
      databasesDirField.setAccessible(true);
    }
    return databasesDirField;
  }

  public void setDatabasesDir(File value) {
    try {
      databasesDirLookup().set(target, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Field packageInfoField = null;

  private static java.lang.reflect.Field packageInfoLookup() throws Exception {
    if (packageInfoField == null) {
      packageInfoField = targetClass.getDeclaredField("mPackageInfo");
      packageInfoField.setAccessible(true);
    }
    return packageInfoField;
  }

  public LoadedApkRef getPackageInfo() {
    try {
      return LoadedApkRef.wrap(packageInfoLookup().get(target));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
