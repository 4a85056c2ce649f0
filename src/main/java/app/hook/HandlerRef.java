package app.hook;

/**
 * Reflection wrapper around one android.os.Handler, held in target. ActivityThreadRef hands its mH
 * out through it; no member beyond wrap and unwrap is needed.
 */
@TargetClass("android.os.Handler")
public class HandlerRef {
  public static Class targetClass = null;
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
}
