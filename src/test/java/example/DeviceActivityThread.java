package example;

import android.app.ActivityThread;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.util.ReflectionHelpers;

/**
 * On a device ActivityThread.getPackageManager() answers the process's sPackageManager, which a
 * game process hooks; Robolectric's answers a fixed stand-in. This shadow gives the hooked one once
 * it is set (robolectric.properties names it).
 */
@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class DeviceActivityThread extends ShadowActivityThread {
    @Implementation
    public static Object getPackageManager() {
        Object hooked = ReflectionHelpers.getStaticField(ActivityThread.class, "sPackageManager");
        return hooked != null ? hooked : ShadowActivityThread.getPackageManager();
    }
}
