/*
 * Records which permissions a guest app checks or requests, together with the call stack that led
 * there. compat registers two interceptors on system service methods, and both call
 * reportPermissionCheck, which filters the stack and passes it to callback. callback must
 * therefore be assigned before the first intercepted call.
 */
package app.hook

import android.content.Context
import android.content.Intent
import android.os.Build
import com.pm.api.DefaultAppManager
import com.pm.api.compat.Compat
import com.pm.api.stack.StackCallBack

/**
 * 权限动态申请统计
 */
object PermissionCheckHook : Compat {

    lateinit var callback: StackCallBack

    /**
     * 上报
     *
     * @param permissionName 权限名
     */
    internal fun reportPermissionCheck(permissionName: String) {
        val stackTrace = Throwable().stackTrace
        val errorStack = StringBuilder()
        // Starting at 1 skips this method's own frame; frames whose class AppContext.classLoader
        // cannot load are dropped, leaving only classes that loader resolves.
        for (i in 1 until stackTrace.size) {
            try {
                AppContext.classLoader.loadClass(stackTrace[i].className)
            } catch (ignore: ClassNotFoundException) {
                continue
            }
            errorStack.append("\tat ").append(stackTrace[i]).append('\n')
        }
        callback.getCheckPermissionStack(permissionName, errorStack.toString())
    }

    /**
     * 获取到Intent参数的索引值，没有则返回 -1
     */
    internal fun findIntentIndex(args: Array<out Any?>?): Int {
        // Null and empty arrays both give -1; otherwise the first Intent wins when several are
        // passed.
        if (args.isNullOrEmpty()) return -1
        for (i in args.indices) {
            if (args[i] is Intent) return i
        }
        return -1
    }


    private fun registerHooks(context: Context) {
        //权限动态申请统计
        val permissionCheckInterceptor = PermissionCheckInterceptor()
        val intentPermissionInterceptor = IntentPermissionInterceptor()
        //调用 checkPermission 权限检测方法 中 获取到 权限名称
        DefaultAppManager.instance.registerServiceIH(
            "package",
            "checkPermission",
            permissionCheckInterceptor
        )
        // The permissionmgr service is hooked only on SDK 30 and above or a 29 preview, in
        // addition to package.
        if (Build.VERSION.SDK_INT > 29 || Build.VERSION.SDK_INT == 29 && VersionCheck.getPreviewSdk() > 0) {
            DefaultAppManager.instance.registerServiceIH(
                "permissionmgr",
                "checkPermission",
                permissionCheckInterceptor
            )
        }
        // From SDK 29 startActivity and checkPermission are hooked on activity_task instead of
        // activity, so a release SDK 29 device hooks activity_task but not permissionmgr.
        if (Build.VERSION.SDK_INT < 29) {
            /* 获取到 获取真正的 权限动态申请*/
            DefaultAppManager.instance.registerServiceIH(
                "activity",
                "startActivity",
                intentPermissionInterceptor
            )
            /* 获取到 校验权限 */
            DefaultAppManager.instance.registerServiceIH(
                "activity",
                "checkPermission",
                permissionCheckInterceptor
            )
        } else {
            DefaultAppManager.instance.registerServiceIH(
                "activity_task",
                "startActivity",
                intentPermissionInterceptor
            )
            DefaultAppManager.instance.registerServiceIH(
                "activity_task",
                "checkPermission",
                permissionCheckInterceptor
            )
        }
    }

    override fun compat(context: Context) {
        registerHooks(context)
    }
}
