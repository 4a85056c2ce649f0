/*
 * Claims every crash while PackageFilter.isHostApp() is true, and answers each with result code 3.
 */
package app.hook

class CrashFilterImpl : ExceptionHandler {

    override fun matches(throwable: Throwable?, stack: String): Boolean {
        return PackageFilter.isHostApp()
    }

    override fun handle(throwable: Throwable?, stack: String): UploadResult {
        return UploadResult(3, resultCode = 3)
    }
}
