/*
 * Calls a provider method through an unstable client, turning a missing client or null result into
 * DeadObjectException and always releasing it.
 */
package app.hook

import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import android.os.DeadObjectException

fun ContentResolver.safeCall(
    uri: Uri,
    method: String,
    arg: String = "",
    extras: Bundle? = null
): Bundle {
    val client = acquireUnstableContentProviderClient(uri) ?: throw DeadObjectException()
    try {
        return client.call(method, arg, extras) ?: throw DeadObjectException()
    } finally {
        client.release()
    }
}
