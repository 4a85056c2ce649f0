package example;

import android.app.ActivityThread;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IContentProvider;
import android.os.UserHandle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * On a device a ContentResolver acquires a provider through the process's ActivityThread, which
 * asks the activity manager (hooked in a game process) for one that it has not installed;
 * Robolectric's knows only the providers registered with it. This shadow asks the ActivityThread
 * for an authority that Robolectric lacks (robolectric.properties names it).
 */
@Implements(ContentResolver.class)
public class DeviceContentResolver extends ShadowContentResolver {
    @RealObject private ContentResolver resolver;

    @Implementation
    @Override
    protected ContentProviderClient acquireContentProviderClient(String name) {
        ContentProviderClient client = super.acquireContentProviderClient(name);
        return client != null ? client : fromActivityThread(name, true);
    }

    @Implementation
    @Override
    protected ContentProviderClient acquireUnstableContentProviderClient(String name) {
        ContentProviderClient client = super.acquireUnstableContentProviderClient(name);
        return client != null ? client : fromActivityThread(name, false);
    }

    private ContentProviderClient fromActivityThread(String name, boolean stable) {
        Context context = ReflectionHelpers.getField(resolver, "mContext");
        IContentProvider provider = ActivityThread.currentActivityThread().acquireProvider(context, name, UserHandle.myUserId(), stable);
        return provider == null ? null : new ContentProviderClient(resolver, provider, name, stable);
    }
}
