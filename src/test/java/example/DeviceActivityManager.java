package example;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.util.Singleton;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * On a device ActivityManager.getService() answers its singleton, which a game process hooks;
 * Robolectric's answers a fixed stand-in. This shadow gives the singleton's instance once one is
 * set (robolectric.properties names it).
 */
@Implements(value = ActivityManager.class, isInAndroidSdk = false)
public class DeviceActivityManager extends ShadowActivityManager {
    @Implementation
    protected static IActivityManager getService() {
        Singleton<?> singleton = ReflectionHelpers.getStaticField(ActivityManager.class, "IActivityManagerSingleton");
        Object instance = ReflectionHelpers.getField(singleton, "mInstance");
        return instance != null ? (IActivityManager) instance : ShadowActivityManager.getService();
    }
}
