/*
 * Declares an account hook that adds nothing to what MethodHookBase already does.
 */
package app.hook

import android.content.Context

internal class AccountHook(hostContext: Context) : MethodHookBase(hostContext)
