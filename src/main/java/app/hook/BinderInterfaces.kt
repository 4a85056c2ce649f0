package app.hook

import android.os.IBinder
import android.os.IInterface

object BinderInterfaces {
    /** The content provider interface (IContentProvider) of a provider's binder. */
    fun asInterface(binder: IBinder): IInterface =
        Class.forName("android.content.ContentProviderNative")
            .getMethod("asInterface", IBinder::class.java).invoke(null, binder) as IInterface
}
