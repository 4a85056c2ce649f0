/*
 * Holds one app process as a Parcelable record: its package, process name, pid, the content
 * provider it hosts, a callback and a start time. Equality and hashing use only the provider name,
 * so two records for the same provider are equal whatever their pid or package. Parceling carries
 * only the first four fields. A record read from a parcel therefore has a null callback and an
 * empty startTime. reset clears the process-specific fields but keeps providerInfo, so a record's
 * identity survives a reset.
 */
package app.hook

import android.content.pm.ProviderInfo
import android.os.Parcel
import android.os.Parcelable
import com.m4399.module_runtime.server.process.IProcessCallback

data class ProcessRecord(var pkg: String = "" /*应用包名*/,

                         var processName: String = pkg /*进程名，一般为包名*/,

                         var pid: Int = 0 /*进程id*/,

                         var providerInfo: ProviderInfo /*业务进程提供的content provider*/,

                         var processCallback: IProcessCallback? = null,

                         var startTime: String = "" /*启动时间*/) : Parcelable {
    companion object CREATOR : Parcelable.Creator<ProcessRecord> {
        override fun createFromParcel(parcel: Parcel): ProcessRecord {
            return ProcessRecord(parcel)
        }

        override fun newArray(size: Int): Array<ProcessRecord?> {
            return arrayOfNulls(size)
        }
    }


    /**
     * The read order must match writeToParcel: two strings, an int, then the provider. A null
     * string or a null provider makes the non-null assertions throw.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readParcelable<ProviderInfo>(ProviderInfo::class.java.classLoader)!!,
            null) {

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ProcessRecord) return false

        return providerInfo.name == other.providerInfo.name
    }

    override fun hashCode(): Int {
        return providerInfo.name.hashCode()
    }


    override fun toString(): String {
        return StringBuilder().append("0x")
                .append(hashCode().toString(16).replace("-", "").toUpperCase())
                .append(", pkg=").append(pkg)
                .append(", processName=").append(processName)
                .append(", pid=").append(pid)
                .append(", provider.name=").append(providerInfo.name)
                .append(", provider.process=").append(providerInfo.processName)
                .append(", processCallback=").append(processCallback)
                .append(", startTime=").append(startTime)
                .toString()
    }

    val providerProcess: String get() = providerInfo.processName

    /**
     * providerInfo is left untouched, so equals and hashCode do not change and a reset record
     * stays findable in a hash set.
     */
    fun reset() {
        pkg = ""
        pid = 0
        processCallback = null
        processName = ""
        startTime = ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(pkg)
        parcel.writeString(processName)
        parcel.writeInt(pid)
        parcel.writeParcelable(providerInfo, flags)
    }

    override fun describeContents(): Int {
        return 0
    }
}
