/*
 * Hooks the input method manager binder service and, on reset, drops the cached InputMethodManager
 * instance held through InputMethodManagerRef after the base reset, then requests the service
 * again from the context and discards the result.
 */
package app.hook

import android.content.Context

class InputMethodManagerHook(hostContext: Context) :
    BinderServiceHook("com.android.internal.view.IInputMethodManager", "input_method", hostContext) {

    override fun reset() {
        super.reset()
        PluginLogger.log("InputMethodManagerHook", "check")

        if (InputMethodManagerRef.getInstance() != null) {
            InputMethodManagerRef.setInstance(null)
            PluginLogger.log("InputMethodManagerHook", "set null")
        }

        //清空缓存实例后重新获取输入法服务
        getContext().getSystemService("input_method")
    }
}
