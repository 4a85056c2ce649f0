package app.hook;

import java.lang.reflect.Field;

@ReflectedClass("android.content.pm.ShortcutManager")
public class ShortcutManagerReflector {
  public static Class shortcutManagerClass;

  public Object target;
  public Object auxiliary;

  static {
    try {
      shortcutManagerClass = Class.forName("android.content.pm.ShortcutManager");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(ShortcutManagerReflector x) {
    if (x == null) {
      return null;
    }
    return x.target;
  }

  public static ShortcutManagerReflector wrap(Object o) {
    ShortcutManagerReflector reflector = new ShortcutManagerReflector();
    reflector.target = o;
    return reflector;
  }

  public static Field mServiceField;

  public Object getService() {
    try {
      if (mServiceField == null) {
        mServiceField = shortcutManagerClass.getDeclaredField("mService");
        mServiceField.setAccessible(true);
      }
      Object result = mServiceField.get(target);
      return result;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setService(Object service) {
    try {
      if (mServiceField == null) {
        mServiceField = shortcutManagerClass.getDeclaredField("mService");
        mServiceField.setAccessible(true);
      }
      mServiceField.set(target, ReflectUtils.unwrap(service));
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
