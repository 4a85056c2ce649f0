/*
 * Reads window attributes (translucency, floating, wallpaper and background) from a plugin
 * activity's theme. getWindowInfo asks obtainAttributes for styled arrays. obtainAttributes caches
 * them by package, then by theme resource id, then by styleable array, building per-package
 * Resources from PluginPackageManager2 on first use. The results, plus a landscape flag from
 * ScreenOrientationFilter, are returned as a WindowInfo.
 */
package app.hook

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.SparseArray
import java.util.HashMap
import java.util.WeakHashMap

internal object ThemeAttributeCache {

    /**
     * Holds a [TypedArray] obtained from [Resources.Theme.obtainStyledAttributes].
     */
    class TypedArrayHolder(val array: TypedArray)

    /**
     * Caches [TypedArrayHolder]s for a given [Resources].
     */
    class ResourcesCache(val res: Resources) {
        // Maps a theme resource ID to the attribute arrays obtained for it.
        val styleCache: SparseArray<HashMap<IntArray, TypedArrayHolder>?> =
            SparseArray()
    }

    // Per-package caches, keyed by package name.
    private val packageCaches = WeakHashMap<String, ResourcesCache>()
    /**
     * Returns a cached holder when present. Otherwise it builds one from a new theme and stores
     * it. It returns null when the package has no plugin resources or the style is not found.
     */
    private fun obtainAttributes(
        packageName: String, resId: Int,
        styleable: IntArray
    ): TypedArrayHolder? {
        // The whole lookup and insert happens under one lock, so concurrent callers share a single
        // cache entry per key.
        synchronized(this@ThemeAttributeCache) {
            // getOrElse does not store anything itself, so the new cache is put explicitly. The
            // inline lambda's return null leaves obtainAttributes entirely.
            val resourcesCache = packageCaches.getOrElse(packageName) {
                val resources = PluginPackageManager2.getPluginResources(packageName)
                if (resources != null) {
                    ResourcesCache(resources).also {
                        packageCaches[packageName] = it
                    }
                } else {
                    return null
                }
            }
            var styleCache: HashMap<IntArray, TypedArrayHolder>? = resourcesCache.styleCache[resId]
            if (styleCache != null) {
                // Array keys use identity equality. A hit needs the very same IntArray instance;
                // an equal copy misses.
                val ret: TypedArrayHolder? = styleCache[styleable]
                if (ret != null) {
                    return ret
                }
            }
            // The per-theme map is created before obtaining attributes, so a NotFoundException
            // still leaves an empty map for resId.
            if (styleCache == null) {
                styleCache = HashMap()
                resourcesCache.styleCache.put(resId, styleCache)
            }
            return try {
                val theme: Resources.Theme = resourcesCache.res.newTheme()
                val a: TypedArray = theme.obtainStyledAttributes(resId, styleable)
                val ret = TypedArrayHolder(a)
                styleCache[styleable] = ret
                ret
            } catch (e: Resources.NotFoundException) {
                null
            }
        }
    }

    /**
     * Every flag defaults to false and the background to null. Any Throwable during lookup is
     * logged rather than thrown, so a WindowInfo is always returned.
     */
    fun getWindowInfo(activityInfo: ActivityInfo, intent: Intent? = null): WindowInfo {
        var translucent = false
        var floating = false
        var showWallpaper = false
        var backgroundDrawable: Drawable? = null

        var error: Throwable? = null
        try {
            val stylableWindow: IntArray =
                ResourceAccess.StyleableRefs.getWindow() as IntArray
            // These values are indices into the styleable array and are used as TypedArray
            // positions.
            val windowIsTranslucent: Int = ResourceAccess.StyleableRefs.getWindowIsTranslucent()
            val windowIsFloating: Int = ResourceAccess.StyleableRefs.getWindowIsFloating()
            val windowShowWallpaper: Int = ResourceAccess.StyleableRefs.getWindowShowWallpaper()
            val windowBackground: Int = ResourceAccess.StyleableRefs.getWindowBackgroundAttr()
            val windowArray: TypedArrayHolder? = obtainAttributes(
                activityInfo.packageName,
                activityInfo.theme,
                stylableWindow
            )
            if (windowArray != null) {
                val a: TypedArray = windowArray.array
                translucent = a.getBoolean(windowIsTranslucent, false)
                floating = a.getBoolean(windowIsFloating, false)
                showWallpaper = a.getBoolean(windowShowWallpaper, false)
                try {
                    // A failing window background is ignored so the View background fallback below
                    // can still supply one.
                    backgroundDrawable = a.getDrawable(windowBackground)
                } catch (e: Throwable) {
                }
                if (backgroundDrawable == null) {
                    // Fall back to the View background attribute of the same theme
                    val stylable: IntArray = ResourceAccess.StyleableRefs.getView() as IntArray
                    val viewArray: TypedArrayHolder? =
                        obtainAttributes(
                            activityInfo.packageName,
                            activityInfo.theme,
                            stylable
                        )
                    if (viewArray != null) {
                        backgroundDrawable =
                            viewArray.array.getDrawable(ResourceAccess.StyleableRefs.getViewBackground())
                    }
                }
            }
        } catch (t: Throwable) {
            error = t
        }
        if (error != null) {
            PluginLogger.logError(error)
        }
        // Without an intent, which is the default, landscape is false.
        val landScape =
            intent != null && ScreenOrientationFilter.shouldFilter(activityInfo, intent)

        return WindowInfo(translucent, floating, showWallpaper, backgroundDrawable, landScape)
    }

    /**
     * Mutable holder for the values getWindowInfo reads from the activity's theme.
     */
    class WindowInfo(
        var windowIsTranslucent: Boolean,
        var windowIsFloating: Boolean,
        var windowShowWallpaper: Boolean,
        var windowBackground: Drawable?,
        var isLandScape: Boolean
    )
}
