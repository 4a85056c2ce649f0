/*
 * Forwards each Instrumentation call it overrides to a separately held instance, so a subclass can
 * override chosen callbacks and still reach that instance through super. The wrapped instance
 * lives in `original`, which must be assigned before the framework or any caller touches this
 * object. Calls flow straight through with arguments and return values unchanged. A few methods
 * exist only on newer platform levels. Each of these is gated on the SDK level: below the
 * threshold it either runs the base-class code on this wrapper or does nothing at all.
 */
package app.hook

import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.app.UiAutomation
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.PersistableBundle
import android.os.TestLooperManager
import android.view.KeyEvent
import android.view.MotionEvent

/**
 * Instrumentation that forwards every call to the wrapped [original] instance,
 * falling back to the base implementation where the platform is too old.
 */
open class DelegatingInstrumentation : Instrumentation() {
    /**
     * The target of every forwarded call. It is lateinit, so any overridden method that reaches it
     * before assignment throws UninitializedPropertyAccessException instead of quietly using base
     * behaviour.
     */
    lateinit var original: Instrumentation
    /**
     * Below API 26 this falls back to the base-class implementation on this wrapper rather than on
     * original. The returned manager is then tied to the wrapper, not to the wrapped instance.
     */
    override fun acquireLooperManager(looper: Looper?): TestLooperManager {
        return if (Build.VERSION.SDK_INT >= 26) {
            original.acquireLooperManager(looper)
        }
        else super.acquireLooperManager(looper)
    }

    override fun addMonitor(monitor: ActivityMonitor?) {
        original.addMonitor(monitor)
    }

    override fun addMonitor(
        filter: IntentFilter?,
        result: ActivityResult?,
        block: Boolean,
    ): ActivityMonitor {
        return original.addMonitor(filter, result, block)
    }

    /**
     * Below API 26 the results bundle is dropped without error. Neither original nor the base
     * class sees it.
     */
    override fun addResults(results: Bundle?) {
        if (Build.VERSION.SDK_INT >= 26) {
            original.addResults(results)
        }
    }

    override fun addMonitor(
        cls: String?,
        result: ActivityResult?,
        block: Boolean,
    ): ActivityMonitor {
        return original.addMonitor(cls, result, block)
    }

    /**
     * This and the other callActivityOn methods pass the activity through untouched. A subclass
     * that overrides one and calls super still lets original run the real lifecycle step, so it
     * can add work before or after that step.
     */
    override fun callActivityOnCreate(activity: Activity, icicle: Bundle?) {
        original.callActivityOnCreate(activity, icicle)
    }

    override fun callActivityOnCreate(
        activity: Activity?,
        icicle: Bundle?,
        persistentState: PersistableBundle?,
    ) {
        original.callActivityOnCreate(activity, icicle, persistentState)
    }

    override fun callActivityOnDestroy(activity: Activity?) {
        original.callActivityOnDestroy(activity)
    }

    override fun callActivityOnNewIntent(activity: Activity?, intent: Intent?) {
        original.callActivityOnNewIntent(activity, intent)
    }

    override fun callActivityOnPause(activity: Activity?) {
        original.callActivityOnPause(activity)
    }

    /**
     * Gated at API 30. On older levels the request is ignored entirely instead of going to the
     * base class.
     */
    override fun callActivityOnPictureInPictureRequested(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            original.callActivityOnPictureInPictureRequested(activity)
        }
    }

    override fun callActivityOnPostCreate(
        activity: Activity,
        savedInstanceState: Bundle?,
    ) {
        original.callActivityOnPostCreate(activity, savedInstanceState)
    }

    override fun callActivityOnPostCreate(
        activity: Activity,
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?,
    ) {
        original.callActivityOnPostCreate(activity, savedInstanceState, persistentState)
    }

    override fun callActivityOnRestart(activity: Activity?) {
        original.callActivityOnRestart(activity)
    }

    override fun callActivityOnRestoreInstanceState(activity: Activity, savedInstanceState: Bundle) {
        original.callActivityOnRestoreInstanceState(activity, savedInstanceState)
    }

    override fun callActivityOnRestoreInstanceState(
        activity: Activity,
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?,
    ) {
        original.callActivityOnRestoreInstanceState(activity, savedInstanceState, persistentState)
    }

    override fun callActivityOnResume(activity: Activity?) {
        original.callActivityOnResume(activity)
    }

    override fun callActivityOnSaveInstanceState(activity: Activity, outState: Bundle) {
        original.callActivityOnSaveInstanceState(activity, outState)
    }

    override fun callActivityOnSaveInstanceState(
        activity: Activity,
        outState: Bundle,
        outPersistentState: PersistableBundle,
    ) {
        original.callActivityOnSaveInstanceState(activity, outState, outPersistentState)
    }

    override fun callActivityOnStart(activity: Activity?) {
        original.callActivityOnStart(activity)
    }

    override fun callActivityOnStop(activity: Activity?) {
        original.callActivityOnStop(activity)
    }

    override fun callActivityOnUserLeaving(activity: Activity?) {
        original.callActivityOnUserLeaving(activity)
    }

    override fun callApplicationOnCreate(app: Application?) {
        original.callApplicationOnCreate(app)
    }

    /**
     * Hit counting lives in the monitors registered through original. Checking against original
     * keeps addMonitor, removeMonitor and waitForMonitor working on one shared set.
     */
    override fun checkMonitorHit(monitor: ActivityMonitor?, minHits: Int): Boolean {
        return original.checkMonitorHit(monitor, minHits)
    }

    override fun endPerformanceSnapshot() {
        original.endPerformanceSnapshot()
    }

    override fun finish(resultCode: Int, results: Bundle?) {
        original.finish(resultCode, results)
    }

    /**
     * Kotlin's property syntax calls original's getter here, so each of these getters returns the
     * wrapped instance's value, not the wrapper's.
     */
    override fun getAllocCounts(): Bundle {
        return original.allocCounts
    }

    override fun getBinderCounts(): Bundle {
        return original.binderCounts
    }

    override fun getComponentName(): ComponentName {
        return original.componentName
    }

    override fun getContext(): Context {
        return original.context
    }

    /**
     * Below API 26 this returns an empty string directly; it does not consult the base class the
     * way acquireLooperManager does.
     */
    override fun getProcessName(): String {
        if (Build.VERSION.SDK_INT >= 26) {
            return original.processName
        }
        return ""
    }

    override fun getTargetContext(): Context {
        return original.targetContext
    }

    override fun getUiAutomation(): UiAutomation {
        return original.uiAutomation
    }

    /**
     * The flags overload is gated at API 24. Older levels get the base-class result computed on
     * this wrapper. The no-argument overload above always goes to original.
     */
    override fun getUiAutomation(flags: Int): UiAutomation {
        return if (Build.VERSION.SDK_INT >= 24) {
            original.getUiAutomation(flags)
        } else super.getUiAutomation(flags)
    }

    override fun invokeContextMenuAction(targetActivity: Activity?, id: Int, flag: Int): Boolean {
        return original.invokeContextMenuAction(targetActivity, id, flag)
    }

    override fun invokeMenuActionSync(targetActivity: Activity?, id: Int, flag: Int): Boolean {
        return original.invokeMenuActionSync(targetActivity, id, flag)
    }

    override fun isProfiling(): Boolean {
        return original.isProfiling
    }

    /**
     * Construction is done by original, so a subclass overriding this can swap arguments or
     * post-process the returned Activity while keeping original's creation logic.
     */
    override fun newActivity(
        clazz: Class<*>?,
        context: Context?,
        token: IBinder?,
        application: Application?,
        intent: Intent?,
        info: ActivityInfo?,
        title: CharSequence?,
        parent: Activity?,
        id: String?,
        lastNonConfigurationInstance: Any?,
    ): Activity {
        return original.newActivity(
            clazz,
            context,
            token,
            application,
            intent,
            info,
            title,
            parent,
            id,
            lastNonConfigurationInstance,
        )
    }

    /**
     * The overload taking a class loader and name also goes to original. Either creation path can
     * therefore be intercepted by overriding the matching method.
     */
    override fun newActivity(cl: ClassLoader?, className: String?, intent: Intent?): Activity {
        return original.newActivity(cl, className, intent)
    }

    override fun newApplication(cl: ClassLoader?, className: String?, context: Context?): Application {
        return original.newApplication(cl, className, context)
    }

    override fun onCreate(arguments: Bundle?) {
        original.onCreate(arguments)
    }

    override fun onDestroy() {
        original.onDestroy()
    }

    /**
     * original's boolean is returned unchanged, so whether the exception is treated as handled
     * stays original's decision.
     */
    override fun onException(obj: Any?, e: Throwable?): Boolean {
        return original.onException(obj, e)
    }

    override fun onStart() {
        original.onStart()
    }

    override fun removeMonitor(monitor: ActivityMonitor?) {
        original.removeMonitor(monitor)
    }

    /**
     * Gated at API 33. Below that the call does nothing, while setInTouchMode is still forwarded
     * at every level.
     */
    override fun resetInTouchMode() {
        if (Build.VERSION.SDK_INT >= 33) {
            original.resetInTouchMode()
        }
    }

    /**
     * The runnable is run through original's own synchronisation. Any blocking until it completes
     * therefore follows original's behaviour.
     */
    override fun runOnMainSync(runner: Runnable?) {
        original.runOnMainSync(runner)
    }

    override fun sendCharacterSync(keyCode: Int) {
        original.sendCharacterSync(keyCode)
    }

    override fun sendKeyDownUpSync(keyCode: Int) {
        original.sendKeyDownUpSync(keyCode)
    }

    override fun sendKeySync(event: KeyEvent?) {
        original.sendKeySync(event)
    }

    override fun sendPointerSync(event: MotionEvent?) {
        original.sendPointerSync(event)
    }

    override fun sendStatus(resultCode: Int, results: Bundle?) {
        original.sendStatus(resultCode, results)
    }

    override fun sendStringSync(text: String?) {
        original.sendStringSync(text)
    }

    override fun sendTrackballEventSync(event: MotionEvent?) {
        original.sendTrackballEventSync(event)
    }

    override fun setAutomaticPerformanceSnapshots() {
        original.setAutomaticPerformanceSnapshots()
    }

    override fun setInTouchMode(inTouch: Boolean) {
        original.setInTouchMode(inTouch)
    }

    /**
     * Starting goes through original, so any thread it spawns belongs to the wrapped instance and
     * not to this wrapper.
     */
    override fun start() {
        original.start()
    }

    override fun startActivitySync(intent: Intent?): Activity {
        return original.startActivitySync(intent)
    }

    /**
     * The options overload is gated at API 28. Below that the base-class version runs on this
     * wrapper, while the single-argument overload always goes to original.
     */
    override fun startActivitySync(intent: Intent, options: Bundle?): Activity {
        return if (Build.VERSION.SDK_INT >= 28) {
            original.startActivitySync(intent, options)
        } else super.startActivitySync(intent, options)
    }

    override fun startAllocCounting() {
        original.startAllocCounting()
    }

    override fun startPerformanceSnapshot() {
        original.startPerformanceSnapshot()
    }

    override fun startProfiling() {
        original.startProfiling()
    }

    override fun stopAllocCounting() {
        original.stopAllocCounting()
    }

    override fun stopProfiling() {
        original.stopProfiling()
    }

    override fun waitForIdle(recipient: Runnable?) {
        original.waitForIdle(recipient)
    }

    override fun waitForIdleSync() {
        original.waitForIdleSync()
    }

    override fun waitForMonitor(monitor: ActivityMonitor?): Activity {
        return original.waitForMonitor(monitor)
    }

    /**
     * The timeout is passed through unchanged. What comes back on expiry is whatever original
     * returns for it.
     */
    override fun waitForMonitorWithTimeout(monitor: ActivityMonitor?, timeOut: Long): Activity {
        return original.waitForMonitorWithTimeout(monitor, timeOut)
    }
}
