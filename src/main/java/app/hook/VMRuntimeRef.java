package app.hook;

/**
 * Reflection wrapper around one dalvik.system.VMRuntime, held in target.
 */
@TargetClass("dalvik.system.VMRuntime")
public class VMRuntimeRef {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("dalvik.system.VMRuntime");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(VMRuntimeRef x) {
    if (x == null) return null;
    return x.target;
  }

  public static VMRuntimeRef wrap(Object o) {
    VMRuntimeRef x = new VMRuntimeRef();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Method getRuntimeMethod = null;

  public static Object getRuntime() {
    try {
      if (getRuntimeMethod == null) {
        getRuntimeMethod = targetClass.getDeclaredMethod("getRuntime");
        getRuntimeMethod.setAccessible(true);
      }
      return getRuntimeMethod.invoke(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Method setTargetSdkMethod = null;

  public void setTargetSdk(Integer arg0) {
    try {
      if (setTargetSdkMethod == null) {
        setTargetSdkMethod = targetClass.getDeclaredMethod("setTargetSdkVersion", int.class);
        setTargetSdkMethod.setAccessible(true);
      }
      setTargetSdkMethod.invoke(target, arg0);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
