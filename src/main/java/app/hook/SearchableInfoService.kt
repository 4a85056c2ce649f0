/*
 * Answers search-info requests by resolving the requested activity and returning the component
 * name of the stub activity chosen to host it.
 */
package app.hook

import android.content.ComponentName
import android.content.Context

import com.m4399.module_runtime.server.app.ISearchManager

object SearchableInfoService : ISearchManager.Stub(), ProcessController {

    private var context: Context? = null

    override fun attach(context: Context) {
        this.context = context
    }

    override fun getSearchableInfo(componentName: ComponentName): ComponentName? {
        // An unknown activity and an activity with no stub both lead to null.
        PackageQuery.getActivityInfo(componentName, 0, 0)?.let {
            val stubInfo = ActivityQuery.selectStubActivityInfo(it)
            if (stubInfo != null) {
                return ComponentName(stubInfo.packageName, stubInfo.name)
            }
        }
        return null
    }
}
