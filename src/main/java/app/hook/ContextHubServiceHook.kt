/*
 * Hooks the context hub binder service, named "contexthub" on API 26 and above or on an API 25
 * preview, and "contexthub_service" otherwise.
 */
package app.hook

import android.content.Context
import android.os.Build

class ContextHubServiceHook(context: Context) : BinderServiceHook("android.hardware.location.IContextHubService", if (Build.VERSION.SDK_INT > 25 || Build.VERSION.SDK_INT == 25 && VersionCheck.previewSdk > 0) "contexthub" else "contexthub_service", context)
