package app.hook;

import android.os.IBinder;

/**
 * resolveBinder receives the original binder and must return an IBinder to use.
 */
public interface BinderCallback {
    void onNameReceived(String name);
    IBinder resolveBinder(IBinder original);
}
