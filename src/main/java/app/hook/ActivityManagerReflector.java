package app.hook;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@ReflectedClass("android.app.ActivityManager")
public class ActivityManagerReflector {
  public static int reservedCodeOne;
  public static Field startIntentNotResolvedField;
  public static Field firstStartFatalErrorCodeField;
  public static Field lastStartFatalErrorCodeField;
  public static Method getTaskServiceMethod;
  public static Class activityManagerClass;
  public static int reservedCodeThree;
  public static int reservedCodeTwo;

  public Object target;

  static {
    try {
      activityManagerClass = Class.forName("android.app.ActivityManager");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(ActivityManagerReflector x) {
    if (x == null) {
      return null;
    }
    return x.target;
  }

  public static ActivityManagerReflector wrap(Object o) {
    ActivityManagerReflector reflector = new ActivityManagerReflector();
    reflector.target = o;
    return reflector;
  }

  public static int getFirstStartFatalErrorCode() {
    try {
      if (firstStartFatalErrorCodeField == null) {
        firstStartFatalErrorCodeField = activityManagerClass.getDeclaredField("FIRST_START_FATAL_ERROR_CODE");
        firstStartFatalErrorCodeField.setAccessible(true);
      }
      Object result = firstStartFatalErrorCodeField.get(null);
      return (Integer) result;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static int getLastStartFatalErrorCode() {
    try {
      if (lastStartFatalErrorCodeField == null) {
        lastStartFatalErrorCodeField = activityManagerClass.getDeclaredField("LAST_START_FATAL_ERROR_CODE");
        lastStartFatalErrorCodeField.setAccessible(true);
      }
      Object result = lastStartFatalErrorCodeField.get(null);
      return (Integer) result;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static int getStartIntentNotResolved() {
    try {
      if (startIntentNotResolvedField == null) {
        startIntentNotResolvedField = activityManagerClass.getDeclaredField("START_INTENT_NOT_RESOLVED");
        startIntentNotResolvedField.setAccessible(true);
      }
      Object result = startIntentNotResolvedField.get(null);
      return (Integer) result;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Field iActivityManagerSingletonField;

  /** The Singleton that holds the process's IActivityManager proxy (API 26 and later). */
  public static Object getIActivityManagerSingleton() {
    try {
      if (iActivityManagerSingletonField == null) {
        iActivityManagerSingletonField = activityManagerClass.getDeclaredField("IActivityManagerSingleton");
        iActivityManagerSingletonField.setAccessible(true);
      }
      return iActivityManagerSingletonField.get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @ReflectedMethod
  public static Object getTaskService() {
    try {
      if (getTaskServiceMethod == null) {
        getTaskServiceMethod = activityManagerClass.getDeclaredMethod("getTaskService");
        getTaskServiceMethod.setAccessible(true);
      }
      Object result = getTaskServiceMethod.invoke(null);
      return (Object)result;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void setFirstStartFatalErrorCode(int x) {
    try {
      if (firstStartFatalErrorCodeField == null) {
        firstStartFatalErrorCodeField = activityManagerClass.getDeclaredField("FIRST_START_FATAL_ERROR_CODE");
        firstStartFatalErrorCodeField.setAccessible(true);
      }
      firstStartFatalErrorCodeField.set(null, x);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void setLastStartFatalErrorCode(int x) {
    try {
      if (lastStartFatalErrorCodeField == null) {
        lastStartFatalErrorCodeField = activityManagerClass.getDeclaredField("LAST_START_FATAL_ERROR_CODE");
        lastStartFatalErrorCodeField.setAccessible(true);
      }
      lastStartFatalErrorCodeField.set(null, x);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void setStartIntentNotResolved(int x) {
    try {
      if (startIntentNotResolvedField == null) {
        startIntentNotResolvedField = activityManagerClass.getDeclaredField("START_INTENT_NOT_RESOLVED");
        startIntentNotResolvedField.setAccessible(true);
      }
      startIntentNotResolvedField.set(null, x);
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

  @ReflectedClass(value = "android.app.ActivityManager$AppTask")
  public static class AppTaskReflector {
    public static Constructor constructor;
    public static Class appTaskClass;

    public Object target;

    static {
      try {
        appTaskClass = Class.forName("android.app.ActivityManager$AppTask");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static Object unwrap(AppTaskReflector x) {
      if (x == null) {
        return null;
      }
      return x.target;
    }

    public static AppTaskReflector wrap(Object o) {
      AppTaskReflector reflector = new AppTaskReflector();
      reflector.target = o;
      return reflector;
    }

    @ReflectedParams(value = {"android.app.IAppTask"})
    public static Object newAppTask(Object iAppTask) {
      try {
        if (constructor == null) {
          constructor = appTaskClass.getDeclaredConstructor(Class.forName("android.app.IAppTask"));
          constructor.setAccessible(true);
        }
        Object result = constructor.newInstance(iAppTask);
        return ((Object)result);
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
}
