package app.hook;

import android.annotation.TargetApi;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.Method;

@ReflectTarget("android.app.IServiceConnection")
@TargetApi(Build.VERSION_CODES.Q)
public class ServiceConnectionRef {
    public Object target;

    public static Object unwrap(ServiceConnectionRef ref) {
        if (ref == null) {
            return null;
        }
        return ref.target;
    }

    public static ServiceConnectionRef wrap(Object target) {
        ServiceConnectionRef ref = new ServiceConnectionRef();
        ref.target = target;
        return ref;
    }

    public static Class targetClass;
    public static Method connectedMethod;
    static {
        try {
            targetClass = Class.forName("android.app.IServiceConnection");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void connected(ComponentName name, IBinder service, boolean dead) {
        try {
            if (connectedMethod == null) {
                // Matches only the three-argument overload with a primitive boolean.
                // getDeclaredMethod skips inherited methods.
                connectedMethod = targetClass.getDeclaredMethod("connected", ComponentName.class, IBinder.class, boolean.class);
                connectedMethod.setAccessible(true);
            }
            // connected is an instance method, so a null target makes invoke throw
            // NullPointerException, which arrives wrapped in RuntimeException.
            connectedMethod.invoke(target, name, service, dead);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        if (target != null) {
            return new StringBuffer().append(target.toString()).append(super.toString()).toString();
        } else {
            return super.toString();
        }
    }

    /**
     * Abstract because the IServiceConnection methods are left to subclasses. onConnected defaults
     * to doing nothing.
     */
    public abstract static class ServiceConnectionStub extends IServiceConnection.Stub {
        public void onConnected(ComponentName name, IBinder service, Boolean dead) throws RemoteException {}
    }
}
