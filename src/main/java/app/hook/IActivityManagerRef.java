package app.hook;

import android.app.ActivityManager;
import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.IInterface;
import java.util.List;

/**
 * Reflection wrapper around one IActivityManager binder proxy, held in target.
 */
@TargetClass("android.app.IActivityManager")
public class IActivityManagerRef {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.app.IActivityManager");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(IActivityManagerRef x) {
    if (x == null) return null;
    return x.target;
  }

  public static IActivityManagerRef wrap(Object o) {
    IActivityManagerRef x = new IActivityManagerRef();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Method getTaskForTokenMethod = null;

  public int getTaskForToken(IBinder arg0, Boolean arg1) {
    try {
      if (getTaskForTokenMethod == null) {
        getTaskForTokenMethod = targetClass.getDeclaredMethod("getTaskForActivity", IBinder.class, boolean.class);
        getTaskForTokenMethod.setAccessible(true);
      }
      return (Integer) getTaskForTokenMethod.invoke(target, arg0, arg1);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Method getRunningProcessesMethod = null;

  public List<ActivityManager.RunningAppProcessInfo> getRunningProcesses() {
    try {
      if (getRunningProcessesMethod == null) {
        getRunningProcessesMethod = targetClass.getDeclaredMethod("getRunningAppProcesses");
        getRunningProcessesMethod.setAccessible(true);
      }
      return (List<ActivityManager.RunningAppProcessInfo>) getRunningProcessesMethod.invoke(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Method getServicesMethod = null;

  public List<ActivityManager.RunningServiceInfo> getServices(int maxNum, int flags) {
    try {
      if (getServicesMethod == null) {
        getServicesMethod = targetClass.getDeclaredMethod("getServices", int.class, int.class);
        getServicesMethod.setAccessible(true);
      }
      return (List<ActivityManager.RunningServiceInfo>) getServicesMethod.invoke(target, maxNum, flags);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The provider holder of platforms before API 26, nested in IActivityManager.
   */
  @TargetClass("android.app.IActivityManager$ContentProviderHolder")
  public static class ContentProviderHolderRef {
    public static Class targetClass = null;
    public Object target = null;

    static {
      try {
        targetClass = Class.forName("android.app.IActivityManager$ContentProviderHolder");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static Object unwrap(ContentProviderHolderRef x) {
      if (x == null) return null;
      return x.target;
    }

    public static ContentProviderHolderRef wrap(Object o) {
      ContentProviderHolderRef x = new ContentProviderHolderRef();
      x.target = o;
      return x;
    }

    public static java.lang.reflect.Field providerField = null;

    private static java.lang.reflect.Field providerLookup() throws Exception {
      if (providerField == null) {
        providerField = targetClass.getDeclaredField("provider");
        providerField.setAccessible(true);
      }
      return providerField;
    }

    public IInterface getProvider() {
      try {
        return (IInterface) providerLookup().get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setProvider(IInterface value) {
      try {
        providerLookup().set(target, value);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static java.lang.reflect.Field infoField = null;

    private static java.lang.reflect.Field infoLookup() throws Exception {
      if (infoField == null) {
        infoField = targetClass.getDeclaredField("info");
        infoField.setAccessible(true);
      }
      return infoField;
    }

    public ProviderInfo getInfo() {
      try {
        return (ProviderInfo) infoLookup().get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setInfo(ProviderInfo value) {
      try {
        infoLookup().set(target, value);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }
}
