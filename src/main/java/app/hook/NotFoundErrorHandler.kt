/*
 * Catches crashes whose stack text mentions Resources$NotFoundException, logs every APK path
 * loaded into the game context's AssetManager, and returns that list inside an ErrorResult.
 */
package app.hook

/**
 * 处理 Resources\$NotFoundException，记录游戏的 apk 资源路径
 *
 */
class NotFoundErrorHandler : ExceptionHandler {
    override fun matches(ex: Throwable?, stack: String): Boolean {
        // Matching is done on the stack text, so a wrapped cause also matches if its name appears
        // there.
        return stack.contains("android.content.res.Resources\$NotFoundException")
    }

    override fun handle(ex: Throwable?, stack: String): ErrorResult {
        val r = GameRuntime.gameContext.resources
        val am = r.assets
        val pathsStr = "game mApkAssets : \n" + AssetPathUtil.allApkPaths(am).joinToString("\n")
        PluginLogger.info(pathsStr)
        val errorCode = 9

        return ErrorResult(errorCode, ex, 3, pathsStr)
    }
}
