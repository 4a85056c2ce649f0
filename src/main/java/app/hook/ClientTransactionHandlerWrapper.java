/*
 * Wraps an object of the framework's ClientTransactionHandler type and reaches its hidden members
 * through reflection. wrap stores the object in target, the instance methods invoke cached Method
 * objects on it, and unwrap gives it back. Each reflective lookup is cached in a static field on
 * first use, so later calls skip it. isGetLaunchingActivityAvailable should be checked before
 * calling getLaunchingActivity, which otherwise throws a RuntimeException when the method is
 * absent.
 */
package app.hook;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@TargetClass("android.app.ClientTransactionHandler")
public class ClientTransactionHandlerWrapper {
    /**
     * Resolved once in the static block; a missing class makes class initialization fail, so every
     * member below relies on it being non-null.
     */
    public static Class handlerClass;

    static {
        try {
            handlerClass = Class.forName("android.app.ClientTransactionHandler");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object target;
    /**
     * Null until the first availability check, then holds that answer for the rest of the process.
     */
    public static Boolean containsGetLaunchingActivityCache = null;

    // Cached check whether the framework declares getLaunchingActivity(IBinder)
    @CompatCheck
    public static boolean isGetLaunchingActivityAvailable() {

        // A cached answer, true or false, is returned without reflection, so a failed lookup is
        // never retried.
        if (containsGetLaunchingActivityCache != null)
        {
            return containsGetLaunchingActivityCache;
        }

        try {
            // Loads through ClassLoaderUtil rather than reusing handlerClass; any Throwable from
            // loading or lookup counts as unavailable.
            Class parentClass = ClassLoaderUtil.loadClass("android.app.ClientTransactionHandler");
            // Only methods declared on this exact class are searched, so an inherited
            // getLaunchingActivity would not count.
            parentClass.getDeclaredMethod("getLaunchingActivity", new Class[]{IBinder.class});
            containsGetLaunchingActivityCache = true;
        }
        catch (Throwable e)
        {
            containsGetLaunchingActivityCache = false;
            // Logs the failure with its stack trace under the ClientTransaction tag.
            Log.e("ClientTransaction", "", e);
        }

        return containsGetLaunchingActivityCache;
    }

    /**
     * Gives back the wrapped framework object, or null for a null wrapper.
     */
    public static Object unwrap(ClientTransactionHandlerWrapper instance) {
        if (instance == null) {
            return null;
        }

        return instance.target;
    }

    /**
     * The type of instance is not checked; a mismatched object only fails later, when a reflective
     * call runs on it.
     */
    public static ClientTransactionHandlerWrapper wrap(Object instance) {
        ClientTransactionHandlerWrapper instance0 = new ClientTransactionHandlerWrapper();
        instance0.target = instance;
        return instance0;
    }

    public static Field containsGetLaunchingActivityField;
    public static Boolean getContainsGetLaunchingActivity() {
        try {
            if (containsGetLaunchingActivityField == null) {
                // Reads a static field of that name on the framework class, separate from the
                // containsGetLaunchingActivityCache kept here; any lookup or access failure is
                // rethrown as a RuntimeException.
                containsGetLaunchingActivityField = handlerClass.getDeclaredField("containsGetLaunchingActivity");
                containsGetLaunchingActivityField.setAccessible(true);
            }
            // The receiver is null because the field is static.
            return (Boolean) containsGetLaunchingActivityField.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void setContainsGetLaunchingActivity(Boolean value) {
        try {
            if (containsGetLaunchingActivityField == null) {
                containsGetLaunchingActivityField = handlerClass.getDeclaredField("containsGetLaunchingActivity");
                containsGetLaunchingActivityField.setAccessible(true);
            }
            // The value passes through TypeConverter before it is stored.
            containsGetLaunchingActivityField.set(null, TypeConverter.convert(value));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Method getActivityClientMethod;
    public Object getActivityClient(IBinder binder) {
        try {
            if (getActivityClientMethod == null) {
                getActivityClientMethod = handlerClass.getDeclaredMethod("getActivityClient", IBinder.class);
                getActivityClientMethod.setAccessible(true);
            }

            // Any exception from invoke, including one thrown inside the framework method, is
            // rethrown wrapped in a RuntimeException.
            return getActivityClientMethod.invoke(target, binder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Method getLaunchingActivityMethod;
    @CompatCall
    public Object getLaunchingActivity(IBinder binder) {
        try {
            if (getLaunchingActivityMethod == null) {
                getLaunchingActivityMethod = handlerClass.getDeclaredMethod("getLaunchingActivity", IBinder.class);
                getLaunchingActivityMethod.setAccessible(true);
            }

            return getLaunchingActivityMethod.invoke(target, binder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // The text joins the target's own toString with the wrapper's default class-and-hash text.
        if (target != null) {
            return target.toString() + super.toString();
        }

        return super.toString();
    }
}
