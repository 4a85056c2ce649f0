/*
 * Hooks android.content.IRestrictionsManager, paired with the name "restrictions".
 */
package app.hook

import android.content.Context

class RestrictionsManagerHook(hostContext: Context) :
    ServiceHook("android.content.IRestrictionsManager", "restrictions", hostContext)
