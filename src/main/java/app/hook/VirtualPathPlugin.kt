/*
 * For non-host packages marked with 360 reinforcement and not accepted by isSupercatPackage,
 * rebuilds install paths from the host's paths by putting the game package name in place of the
 * shell package name. The source and native library directories are rewritten this way. The scan
 * directories are set to the parents of the new paths, and the split list holds only the new
 * source path. Host packages and other packages are left unchanged.
 */
package app.hook

import android.content.pm.ApplicationInfo

/**
 * 为360加固的游戏包设置虚拟安装路径
 */
class VirtualPathPlugin : AppLifecycleCallbacks {
    override fun onAppInfoLoaded(appInfo: ApplicationInfo) {
        val runtime = AppRuntime
        val hostApplicationInfo: ApplicationInfo = runtime.getHostContext().getApplicationInfo()
        if (appInfo.packageName == hostApplicationInfo.packageName) {
            return  //宿主包信息不需要修改
        }
        val pkgName = appInfo.packageName
        val gameInfo: GameInfo = GameServiceHolder.instance.packageManager.getGameInfo(pkgName)
        if (gameInfo.reinforceType == GameInfo.ReinforceType.R360 && !CompatManager.isSupercatPackage(appInfo.packageName)) {
            PluginLogger.info("360加固 设置为虚拟路径 ${appInfo.packageName} ")
            // replace changes every occurrence. For example, host path /data/app/shell-1/base.apk,
            // with shell name shell and game name game, becomes /data/app/game-1/base.apk.
            appInfo.sourceDir = hostApplicationInfo.sourceDir
                .replace(runtime.getShellPackageName(), pkgName)
            appInfo.publicSourceDir = appInfo.sourceDir

            //更改上级扫描目录
            val fakeInfo = TypeConverter.decode(
                ApplicationInfoWrapper::class.java,
                appInfo
            ) as ApplicationInfoWrapper
            fakeInfo.setScanSourceDir(appInfo.sourceDir.parentPath())
            fakeInfo.setScanPublicSourceDir(appInfo.publicSourceDir.parentPath())
            // The split list is replaced with a single entry, the rewritten source path.
            appInfo.splitPublicSourceDirs = arrayOf(appInfo.sourceDir)
            appInfo.nativeLibraryDir = hostApplicationInfo.nativeLibraryDir
                .replace(runtime.getShellPackageName(), pkgName)
        }
    }

    override val name: String get() {
        return "*"
    }
}
