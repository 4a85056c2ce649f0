package app.hook

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.m4399.module_runtime.app.hook.provider.ContentProviderStubBase
import java.lang.reflect.Method

/**
 * A game's crop request names the game's content URIs, which the cropping app can't open: its data
 * and its output extra become the stub provider's proxy URIs, as for an image capture, and the
 * start goes on.
 */
class CropIntentInterceptor : MethodInterceptor {
    override fun intercept(intent: Intent, receiver: Any, method: Method, args: Array<Any?>): Int {
        if (intent.action != "com.android.camera.action.CROP") return Int.MIN_VALUE
        intent.data?.let { intent.setDataAndType(ContentProviderStubBase.buildProxyUri(it), intent.type) }
        (intent.extras?.get(MediaStore.EXTRA_OUTPUT) as? Uri)?.let {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, ContentProviderStubBase.buildProxyUri(it))
        }
        return Int.MAX_VALUE
    }
}
