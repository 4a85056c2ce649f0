package app.hook;

/**
 * Reflection wrapper around InputMethodManager; its process-wide instance is static.
 */
@TargetClass("android.view.inputmethod.InputMethodManager")
public class InputMethodManagerRef {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.view.inputmethod.InputMethodManager");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(InputMethodManagerRef x) {
    if (x == null) return null;
    return x.target;
  }

  public static InputMethodManagerRef wrap(Object o) {
    InputMethodManagerRef x = new InputMethodManagerRef();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Field instanceField = null;

  private static java.lang.reflect.Field instanceLookup() throws Exception {
    if (instanceField == null) {
      instanceField = targetClass.getDeclaredField("sInstance");
      instanceField.setAccessible(true);
    }
    return instanceField;
  }

  public static Object getInstance() {
    try {
      return instanceLookup().get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void setInstance(Object value) {
    try {
      instanceLookup().set(null, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
