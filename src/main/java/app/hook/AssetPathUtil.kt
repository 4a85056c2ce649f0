package app.hook

import android.content.res.AssetManager

object AssetPathUtil {
    /** The paths of the APKs that an AssetManager has loaded, as its ApkAssets give them. */
    fun allApkPaths(assets: AssetManager): List<String> =
        (assets.invokeMethod("getApkAssets") as Array<*>?)?.map { it?.invokeMethod("getAssetPath").toString() } ?: emptyList()
}
