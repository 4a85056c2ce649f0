package app.hook;

import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

@ReflectTarget("android.os.ServiceManager")
public class ServiceManagerRef {
    public Object target;

    public static Object unwrap(ServiceManagerRef ref) {
        if (ref == null) {
            return null;
        }
        return ref.target;
    }

    public static ServiceManagerRef wrap(Object target) {
        ServiceManagerRef ref = new ServiceManagerRef();
        ref.target = target;
        return ref;
    }

    public static Class targetClass;
    /**
     * Static wrapper. Every accessor passes null as the receiver, so target is never read.
     */
    public static Map<String, IBinder> serviceCache;
    public static IInterface serviceManagerInstance;
    public static Method getServiceMethod;
    public static Method getIServiceManagerMethod;
    public static Method addServiceMethod;
    public static Method checkServiceMethod;
    public static Field sServiceManagerField;
    public static Field sCacheField;
    static {
        try {
            targetClass = Class.forName("android.os.ServiceManager");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void addService(String name, IBinder service) {
        try {
            if (addServiceMethod == null) {
                addServiceMethod = targetClass.getDeclaredMethod("addService", String.class, IBinder.class);
                addServiceMethod.setAccessible(true);
            }
            // Both argument types must match exactly. Failures thrown by the called method arrive
            // as InvocationTargetException inside the RuntimeException.
            addServiceMethod.invoke(null, name, service);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static IBinder checkService(String name) {
        try {
            if (checkServiceMethod == null) {
                checkServiceMethod = targetClass.getDeclaredMethod("checkService", String.class);
                checkServiceMethod.setAccessible(true);
            }
            return (IBinder) checkServiceMethod.invoke(null, name);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static IInterface getIServiceManager() {
        try {
            if (getIServiceManagerMethod == null) {
                getIServiceManagerMethod = targetClass.getDeclaredMethod("getIServiceManager");
                getIServiceManagerMethod.setAccessible(true);
            }
            // The cast throws ClassCastException, wrapped in RuntimeException, if the returned
            // object is not an IInterface.
            return (IInterface) getIServiceManagerMethod.invoke(null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the map object stored in the static field itself. Changes to it act on
     * ServiceManager's own cache. getCache and setCache share one cached Field.
     */
    public static Map getCache() {
        try {
            if (sCacheField == null) {
                sCacheField = targetClass.getDeclaredField("sCache");
                sCacheField.setAccessible(true);
            }
            return (Map) sCacheField.get(null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static IInterface getServiceManager() {
        try {
            if (sServiceManagerField == null) {
                sServiceManagerField = targetClass.getDeclaredField("sServiceManager");
                sServiceManagerField.setAccessible(true);
            }
            // This reads the field directly and runs no initialization, so it can return null
            // where getIServiceManager would not.
            return (IInterface) sServiceManagerField.get(null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @ReflectParams({"java.lang.String"})
    public static IBinder getService(String name) {
        try {
            if (getServiceMethod == null) {
                // Class.forName("java.lang.String") resolves to the same class as String.class.
                getServiceMethod = targetClass.getDeclaredMethod("getService", Class.forName("java.lang.String"));
                getServiceMethod.setAccessible(true);
            }
            return (IBinder) getServiceMethod.invoke(null, name);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void setCache(Map val) {
        try {
            if (sCacheField == null) {
                sCacheField = targetClass.getDeclaredField("sCache");
                sCacheField.setAccessible(true);
            }
            // Replaces the whole field. Entries in the previous map are not carried over.
            sCacheField.set(null, ReflectUtils.unwrap(val));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void setServiceManager(IInterface val) {
        try {
            if (sServiceManagerField == null) {
                sServiceManagerField = targetClass.getDeclaredField("sServiceManager");
                sServiceManagerField.setAccessible(true);
            }
            // Replaces the field for every later reader in this process.
            sServiceManagerField.set(null, ReflectUtils.unwrap(val));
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

}
