package app.hook

import com.pm.api.intercept.Interceptor
import java.lang.reflect.Method

/**
 * 拿 checkPermission 权限名
 */
internal class PermissionCheckInterceptor : Interceptor {
    override fun after(target: Any, method: Method, result: Any?, vararg args: Any): Any? {
        // The permission name comes first, but second in the permission manager's four-argument
        // form of newer SDKs (package, permission, device, user).
        val permissionName = (if (method.parameterTypes.size > 3) args[1] else args[0]) as String
        PermissionCheckHook.reportPermissionCheck(permissionName)
        return super.after(target, method, result, *args)
    }

}
