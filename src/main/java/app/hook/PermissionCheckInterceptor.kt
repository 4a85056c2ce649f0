package app.hook

import com.pm.api.intercept.Interceptor
import java.lang.reflect.Method

/**
 * 拿 checkPermission 权限名
 */
internal class PermissionCheckInterceptor : Interceptor {
    override fun after(target: Any, method: Method, result: Any?, vararg args: Any): Any? {
        // The first argument is taken as the permission name. A non-String first argument throws
        // here.
        val permissionName = args[0] as String
        PermissionCheckHook.reportPermissionCheck(permissionName)
        return super.after(target, method, result, *args)
    }

}
