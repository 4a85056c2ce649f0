package app.hook;

import android.app.Application;
import java.util.ArrayList;

/**
 * Reflection wrapper around one Application, held in target; reaches its registered activity
 * lifecycle callbacks.
 */
@TargetClass("android.app.Application")
public class RApplicationRef {
  public static Class targetClass = Application.class;
  public Object target = null;

  public static Object unwrap(RApplicationRef x) {
    if (x == null) return null;
    return x.target;
  }

  public static RApplicationRef wrap(Object o) {
    RApplicationRef x = new RApplicationRef();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Field activityLifecycleCallbacksField = null;

  private static java.lang.reflect.Field activityLifecycleCallbacksLookup() throws Exception {
    if (activityLifecycleCallbacksField == null) {
      activityLifecycleCallbacksField = targetClass.getDeclaredField("mActivityLifecycleCallbacks");
      activityLifecycleCallbacksField.setAccessible(true);
    }
    return activityLifecycleCallbacksField;
  }

  public ArrayList<Application.ActivityLifecycleCallbacks> getActivityLifecycleCallbacks() {
    try {
      return (ArrayList<Application.ActivityLifecycleCallbacks>) activityLifecycleCallbacksLookup().get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
