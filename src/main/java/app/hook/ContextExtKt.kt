package app.hook

import android.content.Context

/**
 * Read on every access through the ContextImplRef view of this context. Nothing is cached.
 */
val Context.mPackageInfo: LoadedApkRef
    get() = (decode(ContextImplRef::class.java, this) as ContextImplRef).packageInfo
