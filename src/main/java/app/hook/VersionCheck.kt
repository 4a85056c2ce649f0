package app.hook

import android.os.Build

/**
 * Platform level checks. A preview build reports the level it precedes in SDK_INT with a positive
 * PREVIEW_SDK_INT, so callers count "N with a positive preview" as the next level.
 */
class VersionCheck {
    companion object {
        fun previewSdkInt(): Int = Build.VERSION.PREVIEW_SDK_INT

        val previewSdk: Int
            @JvmName("previewSdkValue") get() = previewSdkInt()

        fun getPreviewSdk(): Int = previewSdkInt()

        /** API 26 and later, or a preview of it. */
        fun isSdkAtLeast26(): Boolean =
            Build.VERSION.SDK_INT > 25 || (Build.VERSION.SDK_INT == 25 && previewSdkInt() > 0)
    }
}
