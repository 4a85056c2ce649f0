package app.hook;

import android.content.Intent;

/**
 * Reflection wrapper around one Activity, held in target; reaches its hidden state and callbacks.
 */
@TargetClass("android.app.Activity")
public class ActivityWrapper {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.app.Activity");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(ActivityWrapper x) {
    if (x == null) return null;
    return x.target;
  }

  public static ActivityWrapper wrap(Object o) {
    ActivityWrapper x = new ActivityWrapper();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Field resumedField = null;

  private static java.lang.reflect.Field resumedLookup() throws Exception {
    if (resumedField == null) {
      resumedField = targetClass.getDeclaredField("mResumed");
      resumedField.setAccessible(true);
    }
    return resumedField;
  }

  public boolean isResumed() {
    try {
      return (Boolean) resumedLookup().get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Method onActivityResultMethod = null;

  public void onActivityResult(Integer arg0, Integer arg1, Intent arg2) {
    try {
      if (onActivityResultMethod == null) {
        onActivityResultMethod = targetClass.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResultMethod.setAccessible(true);
      }
      onActivityResultMethod.invoke(target, arg0, arg1, arg2);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
