/*
 * Hooks the search system service through interface android.app.ISearchManager.
 */
package app.hook

import android.content.Context

class SearchServiceProxy(context: Context) :
    ServiceHook("android.app.ISearchManager", "search", context)
