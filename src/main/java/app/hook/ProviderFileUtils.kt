package app.hook

import android.content.ContentProvider
import android.net.Uri
import java.io.File
import java.lang.reflect.Method

/**反射调用getFileForUri方法*/
fun Any.getFileForUri(uri: Uri) : File {
    // Cached in a top-level var shared by every receiver, so the first receiver's class decides
    // the method.
    if (fileMethod == null) {
        var fileClass : Class<*>? = this::class.java
        while (fileClass != null && fileMethod == null) {
            try {
                fileMethod = fileClass.getMethod("getFileForUri", Uri::class.java)
                if (!fileMethod!!.isAccessible) {
                    fileMethod!!.setAccessible(true)
                }
            } catch (e: Exception) {
                // On failure the search moves up to the superclass.
                fileClass = fileClass?.superclass as Class<*>
            }
        }
        Thread.currentThread().stackTrace
    }
    return fileMethod?.invoke(this, uri) as File
}
fun ContentProvider.getStrategy() : Any? {
    return getFieldValue(this, "mStrategy")
}
var fileMethod : Method? = null
