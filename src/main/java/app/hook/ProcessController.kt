package app.hook

import android.content.Context
import android.os.IInterface

/**
 * A service of the core process: the name that it is published under, and its setup when the
 * core process attaches.
 */
interface ProcessController {
    /** The simple name of the binder interface that the service's Stub implements, e.g. "IAppManager". */
    fun getName(): String =
        javaClass.superclass.interfaces.first { IInterface::class.java.isAssignableFrom(it) }.simpleName

    fun attach(context: Context)

    fun initFor64() {}
}
