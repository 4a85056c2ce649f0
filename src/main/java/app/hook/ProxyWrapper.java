package app.hook;

import java.lang.reflect.InvocationHandler;

/**
 * Reflection wrapper around one java.lang.reflect.Proxy, held in target: the retry proxies of the
 * core services are such proxies, and their invocation handler is reached through it. Its static
 * from and wrap are the generic entry to TypeConverter.decode for Kotlin callers.
 */
@TargetClass("java.lang.reflect.Proxy")
public class ProxyWrapper {
  public static Class targetClass = java.lang.reflect.Proxy.class;
  public Object target = null;

  public static Object unwrap(ProxyWrapper x) {
    if (x == null) return null;
    return x.target;
  }

  public static ProxyWrapper wrap(Object o) {
    ProxyWrapper x = new ProxyWrapper();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Field invocationHandlerField = null;

  private static java.lang.reflect.Field invocationHandlerLookup() throws Exception {
    if (invocationHandlerField == null) {
      invocationHandlerField = targetClass.getDeclaredField("h");
      invocationHandlerField.setAccessible(true);
    }
    return invocationHandlerField;
  }

  public InvocationHandler getInvocationHandler() {
    try {
      return (InvocationHandler) invocationHandlerLookup().get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public InvocationHandler getHandler() {
    return getInvocationHandler();
  }

  /** The given object seen through the wrapper type; unknown types pass through. */
  public static Object from(Class<?> type, Object value) {
    return TypeConverter.decode(type, value);
  }

  public static <T> T wrap(Class<?> type, Object value) {
    return TypeConverter.decode(type, value);
  }
}
