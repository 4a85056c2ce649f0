package example;

import android.app.ActivityThread;
import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * On a device a context's PackageManager asks the process's IPackageManager, which a game process
 * hooks so that it answers the game's own package; Robolectric's answers from its own records.
 * This shadow asks the hooked one first (robolectric.properties names it).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
        if (ReflectionHelpers.getStaticField(ActivityThread.class, "sPackageManager") != null) {
            try {
                PackageInfo info = ActivityThread.getPackageManager().getPackageInfo(packageName, (long) flags, 0);
                if (info != null) return info;
            } catch (Exception e) {
                // not one the hooked package manager answers
            }
        }
        return super.getPackageInfo(packageName, flags);
    }
}
