/*
 * Gives ServiceHook the internal app widget service interface name and Context.APPWIDGET_SERVICE.
 */
package app.hook

import android.content.Context

internal class AppWidgetServiceHook(hostContext: Context) : ServiceHook(
    "com.android.internal.appwidget.IAppWidgetService",
    Context.APPWIDGET_SERVICE, hostContext
)
