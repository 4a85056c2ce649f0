package app.hook;

import java.lang.reflect.Field;

@ReflectedClass("android.app.admin.DevicePolicyManager")
public class DevicePolicyManagerReflector {
  public static Class devicePolicyManagerClass;

  public Object target;
  public Object auxiliary;

  static {
    try {
      devicePolicyManagerClass = Class.forName("android.app.admin.DevicePolicyManager");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(DevicePolicyManagerReflector x) {
    if (x == null) {
      return null;
    }
    return x.target;
  }

  public static DevicePolicyManagerReflector wrap(Object o) {
    DevicePolicyManagerReflector reflector = new DevicePolicyManagerReflector();
    reflector.target = o;
    return reflector;
  }

  public static Field mServiceField;

  public Object getService() {
    try {
      if (mServiceField == null) {
        mServiceField = devicePolicyManagerClass.getDeclaredField("mService");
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
        mServiceField = devicePolicyManagerClass.getDeclaredField("mService");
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
