/*
 * While CompatManager reports no Bluetooth permission, enable and discoverable requests are
 * answered locally. intercept finds the requesting activity by the IBinder argument in
 * ActivityThread's activity records and posts a BluetoothRequestRunnable on the main looper one
 * second later. The runnable reads a request code from the per-package maps and delivers the
 * result to that activity.
 */
package app.hook

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import java.lang.reflect.Method

/**
 * 未获得蓝牙权限时拦截打开蓝牙、设置可被发现的请求，
 * 并在 1 秒后直接回调发起请求的 Activity 的 onActivityResult。
 */
class BluetoothInterceptor : MethodInterceptor {

    override fun intercept(intent: Intent, receiver: Any, method: Method, args: Array<Any?>): Int {
        if (!CompatManager.hasBluetoothPermission()) {
            when (intent.action) {
                BluetoothAdapter.ACTION_REQUEST_ENABLE, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE -> {
                    // 从 ActivityThread 的 Activity 缓存列表中寻找发起蓝牙请求对应的 Activity
                    val activityRecords = ActivityThreadRef.currentActivityThread().activities
                    // With no activity records, the call returns 0 and posts nothing.
                    activityRecords ?: return 0
                    // Every parameter declared as IBinder is used as a key into the records, and
                    // each match posts its own runnable, so the callback fires once per such
                    // parameter.
                    method.parameterTypes.forEachIndexed { i, parameterType ->
                        if (parameterType == IBinder::class.java) {
                            // 找到发起蓝牙请求的 Activity
                            val record = activityRecords[args[i]]!!.ref<ActivityThreadRef.ActivityClientRecordRef>()
                            val activity = record!!.activity ?: throw RuntimeException("找不到申请打开蓝牙请求的Activity")
                            val packageName = activity.packageName
                            PluginLogger.debugTag("BluetoothInterceptor", "handle: $packageName")
                            // 1秒后，调用 onActivityResult 回调
                            Handler(Looper.getMainLooper()).postDelayed(
                                BluetoothRequestRunnable(activity, packageName, this, method, args, intent),
                                1_000
                            )
                        }
                    }
                    // Returns 0 whenever the action matched, even if no IBinder parameter was
                    // found.
                    return 0
                }
            }
        }
        // Int.MIN_VALUE is returned when permission is held or the action is neither of the two.
        return Int.MIN_VALUE
    }

    private class BluetoothRequestRunnable(
        private val activity: Activity,
        private val packageName: String,
        private val interceptor: BluetoothInterceptor,
        private val method: Method,
        private val args: Array<Any?>,
        private val intent: Intent,
    ) : Runnable {
        override fun run() {
            // Packages missing from the maps get 1 for enable and 2 for discoverable; a package
            // mapped to 502 for enable receives 502 instead.
            val requestCode = when (intent.action) {
                BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE -> {
                    interceptor.discoverableRequestCodes[packageName] ?: 2
                }

                BluetoothAdapter.ACTION_REQUEST_ENABLE -> {
                    interceptor.enableRequestCodes[packageName] ?: 1
                }
                else -> 1
            }
            // The result code is 0 and the data Intent is null.
            activity.ref<ActivityWrapper>().onActivityResult(requestCode, 0, null)
        }
    }

    val enableRequestCodes: Map<String, Int> = mapOf(
        "com.sensedevil.VTT" to 1,
        "com.byril.seabattle2" to 502,
    )

    val discoverableRequestCodes: Map<String, Int> = mapOf(
        "com.sensedevil.VTT" to 2,
        "com.byril.seabattle2" to 503,
    )
}
