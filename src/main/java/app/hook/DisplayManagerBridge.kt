package app.hook

import android.content.pm.ParceledListSlice
import android.os.IInterface
import android.os.Parcelable

/** The process's DisplayManagerGlobal, whose display-manager binder (mDm) DisplayManagerHook replaces. */
class DisplayManagerBridge private constructor(private val global: Any) {
    fun setService(service: IInterface) = setFieldValue(global, "mDm", service)

    companion object {
        fun getInstance(): DisplayManagerBridge? =
            Class.forName("android.hardware.display.DisplayManagerGlobal").invokeStatic("getInstance")
                ?.let { DisplayManagerBridge(it) }
    }
}

/** Wraps a list in the framework's ParceledListSlice, the form that list-returning binder calls answer. */
object ParceledListHelper {
    @Suppress("UNCHECKED_CAST")
    fun wrap(list: List<*>): Any = ParceledListSlice(list as List<Parcelable>)
}
