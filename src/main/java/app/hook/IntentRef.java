package app.hook;

import android.os.Bundle;

/**
 * Reflection wrapper around one Intent, held in target; reaches its private extras.
 */
@TargetClass("android.content.Intent")
public class IntentRef {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.content.Intent");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(IntentRef x) {
    if (x == null) return null;
    return x.target;
  }

  public static IntentRef wrap(Object o) {
    IntentRef x = new IntentRef();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Field extrasField = null;

  private static java.lang.reflect.Field extrasLookup() throws Exception {
    if (extrasField == null) {
      extrasField = targetClass.getDeclaredField("mExtras");
      extrasField.setAccessible(true);
    }
    return extrasField;
  }

  public Bundle getExtras() {
    try {
      return (Bundle) extrasLookup().get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setExtras(Bundle value) {
    try {
      extrasLookup().set(target, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
