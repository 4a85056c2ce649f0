package example;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.RemoteException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProviderClient;

/**
 * On a device a ContentProviderClient's query goes through the provider binder that the client
 * holds (which the SDK swaps); Robolectric's calls the provider object it was acquired for. This
 * shadow runs the framework's query, which goes through it (robolectric.properties names it).
 */
@Implements(ContentProviderClient.class)
public class DeviceContentProviderClient extends ShadowContentProviderClient {
    @RealObject private ContentProviderClient client;

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal signal) throws RemoteException {
        return client.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), signal);
    }

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws RemoteException {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }
}
