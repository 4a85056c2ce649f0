/*
 * Carries a method call, with its class name, method name, argument list and result, across a
 * Parcel. writeToParcel and the Parcel constructor must agree on one layout: an argument count,
 * that many values, the two names, then the result.
 */
package app.hook

import android.os.Parcel
import android.os.Parcelable

class MethodCallParcel : Parcelable {
    var args: ArrayList<Any?>? = null
    var className: String? = null
    var methodName: String? = null
    var result: Any? = null

    constructor(parcel: Parcel) {
        val size: Int = parcel.readInt()
        // A count of 0 leaves args null, so an empty list written out comes back as null rather
        // than as an empty list.
        if (size != 0) {
            this.args = ArrayList()
            for (i in 1..size) {
                // Values are read with this class's class loader, so Parcelable arguments must be
                // loadable by it.
                args!!.add(parcel.readValue(MethodCallParcel::class.java.classLoader))
            }
        }

        this.className = parcel.readString()
        this.methodName = parcel.readString()
        this.result = parcel.readValue(MethodCallParcel::class.java.classLoader)
    }

    /**
     * result stays null here until the caller sets it.
     */
    constructor(className: String, methodName: String, list: ArrayList<Any?>) {
        this.args = list
        this.methodName = methodName
        this.className = className
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // For args ["a", 5] this writes 2, "a", 5; null or empty args write only 0.
        if (args != null && !args!!.isEmpty()) {
            parcel.writeInt(args!!.size)

            for (arg in args!!) {
                parcel.writeValue(arg)
            }
        } else {
            parcel.writeInt(0)
        }

        parcel.writeString(className)
        parcel.writeString(methodName)
        // always written, since the parcel constructor always reads it back
        parcel.writeValue(result)
    }

    companion object CREATOR : Parcelable.Creator<MethodCallParcel> {
        override fun createFromParcel(parcel: Parcel): MethodCallParcel {
            return MethodCallParcel(parcel)
        }

        override fun newArray(size: Int): Array<MethodCallParcel?> {
            return arrayOfNulls(size)
        }
    }
}
