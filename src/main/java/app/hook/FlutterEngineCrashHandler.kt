/*
 * Collects diagnostics for a crash whose text reports a missing cached FlutterEngine, but only
 * when the runtime package is com.example.gamehost. matches gates handle. handle builds a
 * newline-separated report: the application's fields, the result of b() called with the
 * application context, the process name from two sources, and the value that the object from
 * static b() on io.flutter.embedding.engine.c returns for "cross_app". The report is attached as
 * extraInfo on the default upload result.
 */
package app.hook

import android.app.Application
import android.os.Build

/**
 * 缓存的 FlutterEngine 不存在导致的崩溃，收集诊断信息上报
 */
class FlutterEngineCrashHandler : ExceptionHandler {
    override fun matches(throwable: Throwable?, text: String): Boolean {
        // Both conditions must hold, so the same message from any other package is not handled
        // here.
        return text.contains("The requested cached FlutterEngine did not exist")
                && GameRuntime.getPackageName() == "com.example.gamehost"
    }

    override fun handle(throwable: Throwable?, text: String): UploadResult {
        val app = GameRuntime.APPLICATION
        val sb = StringBuilder()
        sb.append("field:")
            .append(app.describeFields())
        sb.append("\n")
            .append("invoke b():")
            .append(app.invokeMethod("b", app.applicationContext))
        // On older SDKs the literal text "null" is appended, so the label line is always present
        // in the report.
        sb.append("\n")
            .append("Application.getProcessName():")
            .append(
                // Android P 及以上（含 P 预览版）
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 ||
                    (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 && VersionCheck.previewSdkInt() > 0)
                ) Application.getProcessName() else "null"
            )
        sb.append("\n")
            .append("currentProcessName:")
            .append(
                AppRuntime.activityThread.let {
                    TypeConverter.encode<Any>(it.javaClass, it).invokeMethod("currentProcessName")
                }
            )
        sb.append("\n")
        val cls = ClassLoaderUtil.loadClass(
            "io.flutter.embedding.engine.c",
            GameRuntime.classLoader
        )!!
        val `object` = cls.invokeStatic("b")!!
        // A null value is written as "null" by StringBuilder.append.
        val value = `object`.invokeMethod("a", "cross_app")
        sb.append("io.flutter.embedding.engine.c.b().a:")
            .append(value)
        sb.append("\n")
        return UploadResult.getDefault().apply {
            extraInfo = sb.toString()
        }
    }



}
