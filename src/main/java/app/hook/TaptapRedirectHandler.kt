package app.hook

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import java.lang.reflect.Method

class TaptapRedirectHandler: MethodInterceptor {

    private fun showToast(msg: String) {
        Toast.makeText(AppContextHolder.context, msg, Toast.LENGTH_SHORT).show()
    }

    override fun intercept(intent: Intent, receiver: Any, method: Method, args: Array<Any?>): Int {
        val uri = intent.data
        if (uri?.host == "www.taptap.com") {
            // The toast is posted to the main thread, since a Toast needs a looper thread.
            runOnMainThread { showToast("暂不支持该网页跳转") }
            return Activity.RESULT_CANCELED
        }
        return Int.MIN_VALUE
    }
}
