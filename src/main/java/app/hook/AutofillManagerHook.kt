/*
 * Hooks the "autofill" system service as an IAutoFillManager using ServiceHook's default
 * behaviour.
 */
package app.hook

import android.content.Context

class AutofillManagerHook(hostContext: Context) : ServiceHook("android.view.autofill.IAutoFillManager", "autofill", hostContext)
