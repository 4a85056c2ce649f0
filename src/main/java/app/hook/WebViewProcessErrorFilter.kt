/*
 * Recognizes crash logs raised when WebView is used from more than one process, matching only on
 * the log text.
 */
package app.hook

class WebViewProcessErrorFilter : ExceptionHandler {


    override fun matches(throwable: Throwable?, logStr: String): Boolean {
        return logStr.contains("Using WebView from more than one process");
    }

    override fun handle(throwable: Throwable?, logStr: String): UploadResult {
        TODO("Not yet implemented")
    }
}
