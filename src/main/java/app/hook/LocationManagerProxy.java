package app.hook;

import android.os.IInterface;

import java.lang.reflect.Field;

/**
 * Gives access to a LocationManager's mService, the ILocationManager that it calls.
 */
@ReflectTarget("android.location.LocationManager")
public class LocationManagerProxy {
    public Object wrappedObject;
    public static Class locationManagerClass = null;

    public static Field serviceField;

    static {
        try {
            locationManagerClass = Class.forName("android.location.LocationManager");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object unwrap(LocationManagerProxy locationManager) {
        if (locationManager == null) {
            return null;
        }
        return locationManager.wrappedObject;
    }

    public static LocationManagerProxy wrap(Object locationManager) {
        LocationManagerProxy locationManagerProxy = new LocationManagerProxy();
        locationManagerProxy.wrappedObject = locationManager;
        return locationManagerProxy;
    }

    public void setService(IInterface service) {
        try {
            if (serviceField == null) {
                serviceField = locationManagerClass.getDeclaredField("mService");
                serviceField.setAccessible(true);
            }
            serviceField.set(wrappedObject, service);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
