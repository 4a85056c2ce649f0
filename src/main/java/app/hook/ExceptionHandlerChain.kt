package app.hook

/**
 * The crash handlers in the order they are asked; the first whose matches() takes the crash
 * decides, and a crash that none takes gets the default result, which carries that crash.
 */
object ExceptionHandlerChain {
    private val handlers: List<ExceptionHandler> = listOf(
        InstallFailureHandler(),
        DatabaseErrorHandler(),
        NotFoundErrorHandler(),
        FileProviderNotFoundExceptionHandler(),
        NativeLibErrorDetector(),
        FlutterEngineCrashHandler(),
        ThreadCreateCrashMatcher(),
        CrashClassifier(),
        CrashFilterImpl(),
    )

    fun handle(throwable: Throwable?, info: String): UploadResult {
        for (handler in handlers) {
            if (handler.matches(throwable, info)) return handler.handle(throwable, info)
        }
        return UploadResult.getDefault().apply { error = throwable }
    }
}
