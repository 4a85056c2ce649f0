package app.hook

import android.content.Context
import android.os.Build
import java.lang.reflect.Method

/**
 * Lifts the framework's hidden-API restrictions for this process (Android 9 and later), so the
 * reflection wrappers reach the framework's internals. VMRuntime.setHiddenApiExemptions is looked
 * up through Class.getDeclaredMethod itself, so the lookup is made from the framework's side.
 */
object HiddenApiExemption {
    fun unlockHiddenApi(context: Context) {
        if (Build.VERSION.SDK_INT < 28) return
        try {
            val getDeclaredMethod = Class::class.java.getDeclaredMethod(
                "getDeclaredMethod", String::class.java, arrayOf<Class<*>>()::class.java
            )
            val setExemptions = getDeclaredMethod.invoke(
                VMRuntimeRef.targetClass, "setHiddenApiExemptions", arrayOf<Class<*>>(Array<String>::class.java)
            ) as Method
            // "L" is the prefix of every class signature, so every member is exempt.
            setExemptions.invoke(VMRuntimeRef.getRuntime(), arrayOf("L"))
        } catch (t: Throwable) {
            PluginLogger.logException(t)
        }
    }
}
