/*
 * Registers five input method hooks into the service map. startInput, windowGainedFocus and
 * startInputOrWindowGainedFocus extend InputMethodHook. Before each call, it rewrites the
 * packageName of every EditorInfo argument to the context's package, then defers to the base
 * beforeHook. The two list queries extend UidReplacingHook instead. Each subclass only supplies
 * the hookName it targets.
 */
package app.hook

import android.content.Context
import android.view.inputmethod.EditorInfo
import java.lang.reflect.Method

class InputMethodHookRegistry(hostContext: Context) : HookBase(hostContext) {


    /**
     * 将参数中 EditorInfo 的包名替换为宿主包名
     */
    abstract class InputMethodHook(context: Context) : BaseHook(context) {
        /**
         * EditorInfo arguments are changed in place, so the intercepted call receives the
         * rewritten objects. Other arguments are left untouched, and null or empty args skip the
         * loop. The base beforeHook result is returned unchanged.
         */
        override fun beforeHook(receiver: Any?, method: Method, args: Array<Any?>?): Boolean {
            if (args != null && args.isNotEmpty()) {
                for (arg in args) {
                    if (arg is EditorInfo) {
                        val edt = arg
                        edt.packageName = context.packageName
                    }
                }
            }
            return super.beforeHook(receiver, method, args)
        }
    }

    class GetEnabledInputMethodListHook(context: Context) : UidReplacingHook(context) {
        override val hookName: String
            get() = "getEnabledInputMethodList"
    }

    class GetInputMethodListHook(context: Context) : UidReplacingHook(context) {
        override val hookName: String
            get() = "getInputMethodList"
    }

    class StartInputHook(context: Context) : InputMethodHook(context) {
        override val hookName: String
            get() = "startInput"
    }

    class WindowGainedFocusHook(context: Context) : InputMethodHook(context) {
        override val hookName: String
            get() = "windowGainedFocus"
    }

    class StartInputOrWindowGainedFocusHook(context: Context) : InputMethodHook(context) {
        override val hookName: String
            get() = "startInputOrWindowGainedFocus"
    }

    override fun registerHooks(serviceMap: Map<String, BaseHook>) {
        addHook(serviceMap, StartInputHook(mContext))
        addHook(serviceMap, WindowGainedFocusHook(mContext))
        addHook(serviceMap, StartInputOrWindowGainedFocusHook(mContext))
        addHook(serviceMap, GetInputMethodListHook(mContext))
        addHook(serviceMap, GetEnabledInputMethodListHook(mContext))
    }
}
