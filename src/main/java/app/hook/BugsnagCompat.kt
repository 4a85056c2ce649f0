/*
 * Starts the Bugsnag SDK through reflection, only for apps whose package name begins with
 * com.outfit7, after turning off its ANR, NDK crash, unhandled exception and unhandled rejection
 * reporting.
 */
package app.hook

import android.content.Context

class BugsnagCompat : AppLifecycleCallbacks {
    override val name2: String
        get() = "*"

    // 关闭错误上报后再启动 Bugsnag
    override fun onAttachContext(context: Context) {
        if (!context.packageName.startsWith("com.outfit7")) return
        try {
            val bugsnagCls = context.classLoader.loadClass("com.bugsnag.android.Bugsnag") ?: return
            val configCls = context.classLoader.loadClass("com.bugsnag.android.Configuration") ?: return

            // The four flags are set on this config before start receives it, so the SDK starts
            // with those error types already off. Any reflection failure goes to the catch and is
            // only logged.
            val config = configCls.invokeStatic("load", context)!!
            val errorsConfig = config.invokeMethod("getEnabledErrorTypes")!!
            setFieldValue(errorsConfig, "anrs", false)
            setFieldValue(errorsConfig, "ndkCrashes", false)
            setFieldValue(errorsConfig, "unhandledExceptions", false)
            setFieldValue(errorsConfig, "unhandledRejections", false)

            bugsnagCls.invokeStatic("start", context, config)

            Logger2.info("compat for Bugsnag")
        } catch (t: Throwable) {
            Logger2.logException(t)
        }
    }
}
