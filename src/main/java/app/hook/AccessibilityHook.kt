/*
 * Configures BinderServiceHook with the accessibility manager's interface name and its service
 * name.
 */
package app.hook

import android.content.Context

class AccessibilityHook(hostContext: Context) :
    BinderServiceHook("android.view.accessibility.IAccessibilityManager", "accessibility", hostContext)
