/*
 * Declares a PermissionHook subclass that adds no behaviour of its own.
 */
package app.hook

import android.content.Context

class HostContextHook(hostContext: Context) : PermissionHook(hostContext) {
}
