/*
 * Lifecycle hook for the package named by getPackageName that resizes each activity's window after
 * it attaches. Every other lifecycle callback only defers to the AppLifecycleCallbacks defaults.
 * The two screen-size helpers read the real display size, which gives the aspect ratio used for
 * the width.
 */
package app.hook

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Resources
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.view.WindowManager

class FoldWidthAdjuster : AppLifecycleCallbacks {

    companion object {
        /**
         * Upper bound on width over height. For example, a 1080x2400 portrait screen gives 0.45,
         * which is under the cap, so the width becomes 0.45 × heightPixels. A 2400x1080 landscape
         * screen gives 2.22, which is capped to 1.86, so with heightPixels 1080 the width is 2008.
         */
        private const val MAX_WIDTH_RATIO = 1.86f
    }

    override fun shouldSkipActivity(activity: Activity): Boolean {
        return super.shouldSkipActivity(activity)
    }

    override fun onAppCreate(app: Application) {
        super.onAppCreate(app)
    }

    /**
     * Once the decor view is attached, centers the window and sets its width to the screen height
     * times the screen aspect ratio, capped at MAX_WIDTH_RATIO.
     */
    override fun onActivityCreate(activity: Activity) {
        super.onActivityCreate(activity)
        // Adjust the width of the window
        val window = activity.window
        val decorView = window.decorView
        // The work waits until attach because the cast below needs the decor view to already be in
        // a window. The listener is never removed, so the adjustment runs again on every
        // re-attach.
        decorView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                val layoutParams = decorView.layoutParams as WindowManager.LayoutParams
                layoutParams.gravity = Gravity.CENTER
                val widthRatio = getScreenWidth(activity) / getScreenHeight(activity).toFloat()
                val finalRatio = if (widthRatio < MAX_WIDTH_RATIO) widthRatio else MAX_WIDTH_RATIO
                // The height here comes from the system display metrics, not the real size used
                // for the ratio. On displays where the two differ, the result is not exactly the
                // real width.
                layoutParams.width = (Resources.getSystem().displayMetrics.heightPixels * finalRatio).toInt()
                // Pushes the changed gravity and width to the window manager. Without this call,
                // editing the params would not take effect.
                activity.windowManager.updateViewLayout(decorView, layoutParams)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    override fun onAppInfoLoaded(appInfo: ApplicationInfo) {
        super.onAppInfoLoaded(appInfo)
    }

    override fun onAttachContext(context: Context) {
        super.onAttachContext(context)
    }

    override fun onAppAttached(app: Application) {
        super.onAppAttached(app)
    }

    override fun onActivityResume(activity: Activity) {
        super.onActivityResume(activity)
    }

    override fun onActivityPause(activity: Activity) {
        super.onActivityPause(activity)
    }

    override fun onActivityDestroy(activity: Activity) {
        super.onActivityDestroy(activity)
    }

    override fun consumeBackPress(activity: Activity): Boolean {
        return super.consumeBackPress(activity)
    }

    /**
     * getRealSize reports the full display in the current orientation, so the width/height ratio
     * swaps between portrait and landscape.
     */
    fun getScreenHeight(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val point = Point()
        display.getRealSize(point)
        return point.y
    }

    fun getScreenWidth(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val point = Point()
        display.getRealSize(point)
        return point.x
    }

    override fun getPackageName(): String {
        return "catobyte.superbunnyman"
    }
}
