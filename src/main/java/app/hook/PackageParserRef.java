package app.hook;

import android.content.pm.PackageParser;
import java.io.File;
import java.lang.reflect.Constructor;

/**
 * Reflection wrapper around one framework PackageParser, held in target.
 */
@TargetClass("android.content.pm.PackageParser")
public class PackageParserRef {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.content.pm.PackageParser");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(PackageParserRef x) {
    if (x == null) return null;
    return x.target;
  }

  public static PackageParserRef wrap(Object o) {
    PackageParserRef x = new PackageParserRef();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Method parsePackageMethod = null;

  public PackageParser.Package parsePackage(File arg0, Integer arg1) {
    try {
      if (parsePackageMethod == null) {
        parsePackageMethod = targetClass.getDeclaredMethod("parsePackage", File.class, int.class);
        parsePackageMethod.setAccessible(true);
      }
      return (PackageParser.Package) parsePackageMethod.invoke(target, arg0, arg1);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Method parseMonolithicPackageMethod = null;

  public PackageParser.Package parseMonolithicPackage(File arg0, Integer arg1) {
    try {
      if (parseMonolithicPackageMethod == null) {
        parseMonolithicPackageMethod = targetClass.getDeclaredMethod("parseMonolithicPackage", File.class, int.class);
        parseMonolithicPackageMethod.setAccessible(true);
      }
      return (PackageParser.Package) parseMonolithicPackageMethod.invoke(target, arg0, arg1);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Method applyParsedMethod = null;

  public void applyParsed(PackageParser.Package arg0, Integer arg1) {
    try {
      if (applyParsedMethod == null) {
        applyParsedMethod = targetClass.getDeclaredMethod("collectCertificates", PackageParser.Package.class, int.class);
        applyParsedMethod.setAccessible(true);
      }
      applyParsedMethod.invoke(target, arg0, arg1);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** A new framework PackageParser (not a wrapper). */
  public static Object newInstance() {
    try {
      Constructor constructor = targetClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
