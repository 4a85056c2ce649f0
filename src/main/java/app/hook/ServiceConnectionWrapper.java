package app.hook;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * Reflection wrapper around one IServiceConnection, held in target: the two-argument connected of
 * platforms before Q.
 */
@TargetClass("android.app.IServiceConnection")
public class ServiceConnectionWrapper {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.app.IServiceConnection");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(ServiceConnectionWrapper x) {
    if (x == null) return null;
    return x.target;
  }

  public static ServiceConnectionWrapper wrap(Object o) {
    ServiceConnectionWrapper x = new ServiceConnectionWrapper();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Method connectedMethod = null;

  public void connected(ComponentName arg0, IBinder arg1) {
    try {
      if (connectedMethod == null) {
        connectedMethod = targetClass.getDeclaredMethod("connected", ComponentName.class, IBinder.class);
        connectedMethod.setAccessible(true);
      }
      connectedMethod.invoke(target, arg0, arg1);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
