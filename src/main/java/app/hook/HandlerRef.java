package app.hook;

/**
 * Reflection wrapper around one android.os.Handler, held in target. ActivityThreadRef hands its mH
 * out through it, and ActivityThreadHandlerHook puts itself in as the handler's callback.
 */
@TargetClass("android.os.Handler")
public class HandlerRef {
  public static Class targetClass = null;
  public static java.lang.reflect.Field callbackField = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.os.Handler");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(HandlerRef x) {
    if (x == null) return null;
    return x.target;
  }

  public static HandlerRef wrap(Object o) {
    HandlerRef x = new HandlerRef();
    x.target = o;
    return x;
  }

  public android.os.Handler.Callback getCallback() {
    try {
      return (android.os.Handler.Callback) callbackField().get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setCallback(android.os.Handler.Callback callback) {
    try {
      callbackField().set(target, callback);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static java.lang.reflect.Field callbackField() throws NoSuchFieldException {
    if (callbackField == null) {
      callbackField = targetClass.getDeclaredField("mCallback");
      callbackField.setAccessible(true);
    }
    return callbackField;
  }
}
