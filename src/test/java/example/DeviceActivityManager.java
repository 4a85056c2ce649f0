package example;

import android.app.ActivityManager;
import android.app.IActivityManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * On a device ActivityManager.getService() answers its singleton, which a game process hooks;
 * Robolectric's answers a fixed stand-in. This shadow gives the singleton's instance once one is
 * set, as DeviceActivityTaskManager does (robolectric.properties names it).
 */
@Implements(value = ActivityManager.class, isInAndroidSdk = false)
public class DeviceActivityManager extends ShadowActivityManager {
    @Implementation
    protected static IActivityManager getService() {
        Object instance = DeviceActivityTaskManager.singletonInstance(ActivityManager.class, "IActivityManagerSingleton");
        return instance != null ? (IActivityManager) instance : ShadowActivityManager.getService();
    }
}
