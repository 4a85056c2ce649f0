package example;

import android.os.IBinder;
import android.os.ServiceManager;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * On a device ServiceManager.getService answers from sCache first, where a game process's service
 * hooks put their binders; Robolectric's answers only its own services. This shadow reads the
 * cache first (robolectric.properties names it).
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class DeviceServiceManager extends ShadowServiceManager {
    @Implementation
    protected static IBinder getService(String name) {
        Map<String, IBinder> cache = ReflectionHelpers.getStaticField(ServiceManager.class, "sCache");
        IBinder cached = cache == null ? null : cache.get(name);
        return cached != null ? cached : ShadowServiceManager.getService(name);
    }
}
