package app.hook

import android.content.Context

/**
 * Hooks the "vibrator" binder service through the IVibratorService interface.
 */
class VibratorServiceHook(hostContext: Context) : BinderServiceHook("android.os.IVibratorService", "vibrator", hostContext)
