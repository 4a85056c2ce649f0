package app.hook

import android.content.Context

/**
 * Read on every access through the ContextImplWrapper view of this context. Nothing is cached.
 */
val Context.mPackageInfo: LoadedApkRef
    get() = (decode(ContextImplWrapper::class.java, this) as ContextImplWrapper).packageInfo
