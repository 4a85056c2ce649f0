package app.hook;

import java.lang.reflect.Method;

@ReflectedClass("android.app.SystemServiceRegistry")
public class SystemServiceRegistryReflector {
  public static Method registerServiceMethod;
  public static Class systemServiceRegistryClass;

  public Object target;

  static {
    try {
      systemServiceRegistryClass = Class.forName("android.app.SystemServiceRegistry");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(SystemServiceRegistryReflector x) {
    if (x == null) {
      return null;
    }
    return x.target;
  }

  public static SystemServiceRegistryReflector wrap(Object o) {
    SystemServiceRegistryReflector reflector = new SystemServiceRegistryReflector();
    reflector.target = o;
    return reflector;
  }

  @ReflectedParams(value = {"java.lang.String", "java.lang.Class", "android.app.SystemServiceRegistry$ServiceFetcher"})
  public static void registerService(String serviceName, Class serviceClass, Object serviceFetcher) {
    try {
      if (registerServiceMethod == null) {
        registerServiceMethod = systemServiceRegistryClass.getDeclaredMethod( "registerService", new Class[] {Class.forName("java.lang.String"), Class.forName("java.lang.Class"), Class.forName("android.app.SystemServiceRegistry$ServiceFetcher")});
        registerServiceMethod.setAccessible(true);
      }
      registerServiceMethod.invoke(null, new Object[]{serviceName, serviceClass, serviceFetcher});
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
