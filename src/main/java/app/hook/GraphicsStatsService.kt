/*
 * Hooks the graphics stats binder service using only the base class behavior.
 */
package app.hook

import android.content.Context

class GraphicsStatsService(context: Context) :
    BinderServiceHook("android.view.IGraphicsStats", "graphicsstats", context)
