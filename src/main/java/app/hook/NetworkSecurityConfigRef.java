package app.hook;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection wrapper around one NetworkSecurityConfig, held in target.
 */
@TargetClass("android.security.net.config.NetworkSecurityConfig")
public class NetworkSecurityConfigRef {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.security.net.config.NetworkSecurityConfig");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(NetworkSecurityConfigRef x) {
    if (x == null) return null;
    return x.target;
  }

  public static NetworkSecurityConfigRef wrap(Object o) {
    NetworkSecurityConfigRef x = new NetworkSecurityConfigRef();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Field cleartextTrafficPermittedField = null;

  private static java.lang.reflect.Field cleartextTrafficPermittedLookup() throws Exception {
    if (cleartextTrafficPermittedField == null) {
      cleartextTrafficPermittedField = targetClass.getDeclaredField("mCleartextTrafficPermitted");
      cleartextTrafficPermittedField.setAccessible(true);
    }
    return cleartextTrafficPermittedField;
  }

  public void setCleartextTrafficPermitted(boolean value) {
    try {
      cleartextTrafficPermittedLookup().set(target, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds a framework NetworkSecurityConfig (not a wrapper) that trusts each given certificate
   * source, wrapped or raw, without overriding pins.
   */
  public static Object create(boolean cleartextTrafficPermitted, boolean hstsEnforced, Object pinSet, List<?> sources) {
    try {
      Class entryClass = Class.forName("android.security.net.config.CertificatesEntryRef");
      Class sourceClass = Class.forName("android.security.net.config.CertificateSource");
      Constructor entryConstructor = entryClass.getDeclaredConstructor(sourceClass, boolean.class);
      entryConstructor.setAccessible(true);
      List<Object> entries = new ArrayList<>();
      for (Object source : sources) {
        entries.add(entryConstructor.newInstance(TypeConverter.convert(source), false));
      }
      Constructor constructor = targetClass.getDeclaredConstructor(
          boolean.class, boolean.class, Class.forName("android.security.net.config.PinSet"), List.class);
      constructor.setAccessible(true);
      return constructor.newInstance(cleartextTrafficPermitted, hstsEnforced, pinSet, entries);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
