/*
 * Inspects the Intent passed to startActivity after the call and, when it is a runtime permission
 * request, reports the requested permission names through PermissionCheckHook.
 */
package app.hook

import android.content.Intent
import com.pm.api.intercept.Interceptor
import java.lang.reflect.Method

/**
 * 真正权限动态申请拿Intent 的 权限名
 */
internal class IntentPermissionInterceptor : Interceptor {
    override fun after(target: Any, method: Method, result: Any?, vararg args: Any): Any? {
        val intent = args[PermissionCheckHook.findIntentIndex(args)] as Intent
        if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
            try {
                val listString = StringBuilder()
                // Names are joined with tabs, e.g. CAMERA and RECORD_AUDIO give
                // "CAMERA\tRECORD_AUDIO"; missing extras or a wrong type land in the catch, and
                // the call's result is returned either way.
                val permissionArr =
                    intent.extras!!["android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"] as Array<String>
                for (i in permissionArr.indices) {
                    listString.append(permissionArr[i])
                    if (i != permissionArr.size - 1) listString.append("\t")
                }
                // 判断是不是 获取真正的 权限动态申请
                PermissionCheckHook.reportPermissionCheck(listString.toString())
            } catch (e: java.lang.Exception) {
                PluginLogger.errorWithoutTrace(
                    "getCheckPermissionStack",
                    "checkPermission Error"
                )
            }
        }
        return super.after(target, method, result, *args)
    }

}
