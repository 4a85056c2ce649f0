package example;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.util.Singleton;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityTaskManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * On a device ActivityTaskManager.getService() answers its singleton, which a game process hooks;
 * Robolectric's answers a fixed stand-in. This shadow gives the singleton's instance once one is
 * set (robolectric.properties names it).
 */
@Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
public class DeviceActivityTaskManager extends ShadowActivityTaskManager {
    @Implementation
    protected static IActivityTaskManager getService() {
        Object instance = singletonInstance(ActivityTaskManager.class, "IActivityTaskManagerSingleton");
        return instance != null ? (IActivityTaskManager) instance : ShadowActivityTaskManager.getService();
    }

    /** The instance that {@code owner}'s static Singleton {@code field} holds, or null before one is set. */
    static Object singletonInstance(Class<?> owner, String field) {
        Singleton<?> singleton = ReflectionHelpers.getStaticField(owner, field);
        return ReflectionHelpers.getField(singleton, "mInstance");
    }
}
