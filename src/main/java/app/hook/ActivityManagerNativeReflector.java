package app.hook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@ReflectedClass("android.app.ActivityManagerNative")
public class ActivityManagerNativeReflector {
  public static Field gDefaultField;
  public static Method getDefaultMethod;
  public static Class activityManagerNativeClass;
  public static Object defaultValue;

  public Object target;

  static {
    try {
      activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(ActivityManagerNativeReflector x) {
    if (x == null) {
      return null;
    }
    return x.target;
  }

  public static ActivityManagerNativeReflector wrap(Object o) {
    ActivityManagerNativeReflector reflector = new ActivityManagerNativeReflector();
    reflector.target = o;
    return reflector;
  }

  public static Object getDefault() {
    try {
      if (getDefaultMethod == null) {
        getDefaultMethod = activityManagerNativeClass.getDeclaredMethod("getDefault");
        getDefaultMethod.setAccessible(true);
      }
      Object result = getDefaultMethod.invoke(null);
      return (Object) result;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object getGDefault() {
    try {
      if (gDefaultField == null) {
        gDefaultField = activityManagerNativeClass.getDeclaredField("gDefault");
        gDefaultField.setAccessible(true);
      }
      Object result = gDefaultField.get(null);
      return (Object) result;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void setGDefault(Object x) {

    try {
      if (gDefaultField == null) {
        gDefaultField = activityManagerNativeClass.getDeclaredField("gDefault");
        gDefaultField.setAccessible(true);
      }
      gDefaultField.set(null, ReflectUtils.unwrap(x));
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
