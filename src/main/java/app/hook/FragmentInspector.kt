/*
 * For three specific application package names, finds the dialog fragment tagged "tag" in the
 * current activity's framework fragment manager and logs the results of its String-returning
 * methods that its direct superclass also declares. onAppStart is the only entry point, and any
 * exception raised during the reflective walk is logged instead of thrown.
 */
package app.hook

import android.app.Activity
import android.app.Application
import android.app.DialogFragment
import android.os.Build

object FragmentInspector {

    private fun inflateFragments(currentActivity: Activity) {
        try {
            PluginLogger.debug("testInflate")

            // The fragment walk runs only on API 26 or higher; on older devices the method just
            // logs its tag and returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val fm = currentActivity.fragmentManager
                val fragmentList = fm.fragments
                val last = fragmentList.lastOrNull()

                val dFrag = currentActivity.fragmentManager.findFragmentByTag("tag")
                if (dFrag is DialogFragment) {
                    val declaredMethods = dFrag.javaClass.declaredMethods
                    for (method in declaredMethods) {
                        // The superclass is checked for a method with the same name and parameter
                        // types; runCatching turns NoSuchMethodException into null, so methods
                        // that only the subclass declares are skipped.
                        val override = runCatching { dFrag.javaClass.superclass?.getDeclaredMethod(method.name, *method.parameterTypes) }.getOrNull()
                        if (override != null) {
                            if (method.returnType == String::class.java) {
                                if (override.declaringClass == dFrag.javaClass.superclass) {
                                    // The call passes no arguments, so a matching method that
                                    // takes parameters throws, and the outer catch ends the whole
                                    // loop.
                                    val resourceId = method.invoke(dFrag)
                                    PluginLogger.debug("资源文件id : $resourceId")
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            PluginLogger.logThrowable(e)
        }
    }

    fun onAppStart(currentActivity: Activity, application: Application) {
        // Any other package name matches no branch and nothing runs.
        when (application.packageName) {
            "com.shanghaiwindy.PanzerWarOpenSource" -> inflateFragments(currentActivity)
            "com.tmyh.mhzchykb" -> inflateFragments(currentActivity)
            "com.example.ApiTest" -> inflateFragments(currentActivity)
        }
    }

}
