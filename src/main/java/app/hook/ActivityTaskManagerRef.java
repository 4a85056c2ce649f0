package app.hook;

/**
 * Reflection wrapper around android.app.ActivityTaskManager (API 29 and later), held in target.
 */
@TargetClass("android.app.ActivityTaskManager")
public class ActivityTaskManagerRef {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.app.ActivityTaskManager");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(ActivityTaskManagerRef x) {
    if (x == null) return null;
    return x.target;
  }

  public static ActivityTaskManagerRef wrap(Object o) {
    ActivityTaskManagerRef x = new ActivityTaskManagerRef();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Field iActivityTaskManagerSingletonField = null;

  private static java.lang.reflect.Field iActivityTaskManagerSingletonLookup() throws Exception {
    if (iActivityTaskManagerSingletonField == null) {
      iActivityTaskManagerSingletonField = targetClass.getDeclaredField("IActivityTaskManagerSingleton");
      iActivityTaskManagerSingletonField.setAccessible(true);
    }
    return iActivityTaskManagerSingletonField;
  }

  public static Object getIActivityTaskManagerSingleton() {
    try {
      return iActivityTaskManagerSingletonLookup().get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
