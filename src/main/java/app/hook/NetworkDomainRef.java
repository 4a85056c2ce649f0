package app.hook;

import java.lang.reflect.Constructor;

/**
 * Reflection wrapper around one network security Domain, held in target.
 */
@TargetClass("android.security.net.config.Domain")
public class NetworkDomainRef {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.security.net.config.Domain");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(NetworkDomainRef x) {
    if (x == null) return null;
    return x.target;
  }

  public static NetworkDomainRef wrap(Object o) {
    NetworkDomainRef x = new NetworkDomainRef();
    x.target = o;
    return x;
  }

  /** Builds a framework Domain (not a wrapper) for hostname. */
  public static Object create(String hostname, boolean subdomainsIncluded) {
    try {
      Constructor constructor = targetClass.getDeclaredConstructor(String.class, boolean.class);
      constructor.setAccessible(true);
      return constructor.newInstance(hostname, subdomainsIncluded);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
