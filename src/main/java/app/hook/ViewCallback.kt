package app.hook

import android.view.View

/** 自定义 View 回调接口 */
interface ViewCallback {
    /**
     * Callbacks for a custom view: shown, dismissed, bound, and text messages.
     */
    fun onShow()
    fun onDismiss()
    fun bindView(view: View)
    fun onMessage(msg: String)
}
