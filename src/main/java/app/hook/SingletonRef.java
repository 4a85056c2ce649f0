package app.hook;

/**
 * Reflection wrapper around one android.util.Singleton, held in target: the holder of
 * ActivityManager's and ActivityTaskManager's binder proxies.
 */
@TargetClass("android.util.Singleton")
public class SingletonRef {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.util.Singleton");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(SingletonRef x) {
    if (x == null) return null;
    return x.target;
  }

  public static SingletonRef wrap(Object o) {
    SingletonRef x = new SingletonRef();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Field instanceField = null;

  private static java.lang.reflect.Field instanceLookup() throws Exception {
    if (instanceField == null) {
      instanceField = targetClass.getDeclaredField("mInstance");
      instanceField.setAccessible(true);
    }
    return instanceField;
  }

  public Object getInstance() {
    try {
      return instanceLookup().get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setInstance(Object value) {
    try {
      instanceLookup().set(target, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Method invokeGetMethod = null;

  public Object invokeGet() {
    try {
      if (invokeGetMethod == null) {
        invokeGetMethod = targetClass.getDeclaredMethod("get");
        invokeGetMethod.setAccessible(true);
      }
      return invokeGetMethod.invoke(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
