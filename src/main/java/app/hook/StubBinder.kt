/*
 * An IBinder that performs no IPC: every transaction, ping and liveness check reports success
 * without touching the parcels, death recipients are never stored, queryLocalInterface returns
 * null, and dump and shell commands do nothing. It can be handed to code that needs a non-null
 * binder.
 */
package app.hook

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.ResultReceiver
import android.os.ShellCallback
import java.io.FileDescriptor

class StubBinder : IBinder {
    override fun getInterfaceDescriptor(): String? {
        return ""
    }

    override fun pingBinder(): Boolean {
        return true
    }

    override fun queryLocalInterface(descriptor: String): IInterface? {
        return null
    }

    /**
     * Returns true without writing a reply, so a caller that reads the reply parcel gets nothing
     * back.
     */
    override fun transact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        return true
    }

    override fun isBinderAlive(): Boolean {
        return true
    }

    /**
     * The recipient is not kept, so it is never notified.
     */
    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) {
    }

    override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int): Boolean {
        return true
    }

    override fun dump(fd: FileDescriptor, args: Array<String>?) {
    }

    override fun dumpAsync(fd: FileDescriptor, args: Array<String>?) {
    }

    override fun shellCommand(
        input: FileDescriptor?, output: FileDescriptor?, err: FileDescriptor?,
        args: Array<String>, shellCallback: ShellCallback?, resultReceiver: ResultReceiver
    ) {
    }
}
