/*
 * Installs itself as the Handler.Callback of the activity thread's handler and sees each message
 * before that handler does. reset() swaps it in, keeps the callback it replaced, and fills a
 * shared map of message names that is used only for logging. handleMessage passes selected message
 * ids to PluginHostManager or AdPluginManager, then forwards anything unhandled to the kept
 * callback. A ResultException from either stage is logged, decides the result and exits
 * GameRuntime, after which every later message is consumed unprocessed.
 */
package app.hook

import android.content.Context
import app.hook.ActivityThreadRef.ActivityThreadHandlerRef
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Message
import java.lang.reflect.Modifier

class ActivityThreadHandlerHook(var hostContext: Context) : Handler.Callback,
    HookController {
    /**
     * The callback that was on the handler before reset() installed this hook; messages not
     * consumed here are passed to it, and it stays null if the handler had none.
     */
    var previousCallback: Handler.Callback? = null

    /**
     * Guard set while the kept callback runs; a nested call into handleMessage returns false at
     * once, so the Handler falls back to its own handleMessage.
     */
    private var handlingMessage = false

    /**
     * Fills the shared map only once; if ActivityThread$H cannot be found the map stays empty, and
     * the next reset() tries again.
     */
    private fun collectMessageNames() {
        if (messageNames.isNotEmpty()) {
            return
        }
        // Each static Int field's value is read with a null receiver and mapped to the field's
        // name.
        ClassLoaderUtil.findClass("android.app.ActivityThread\$H")?.declaredFields?.forEach { field ->
            if ((field.modifiers and Modifier.STATIC) == Modifier.STATIC && field.type == Int::class.java) {
                messageNames[field.getInt(null)] = field.name
            }
        }
    }

    override fun reset() {
        AppRuntime.instance.let { runtime ->
            runtime.activityThread.let { cat ->
                cat.handler.let { handler ->
                    val oldCallback = handler.callback
                    // Without this check a second reset() would store this hook as its own
                    // previous callback, so forwarding would call back into it.
                    if (oldCallback != this) {
                        handler.callback = this
                        previousCallback = oldCallback
                        logInfo("try install currentActivityThread:%s, handler:%s, handler.callback:%s, oldCallback:${previousCallback}",
                            cat,
                            handler,
                            handler.callback,
                            previousCallback)
                    }
                }
            }
        }
        collectMessageNames()
    }

    override fun switchHook(enable: Boolean, reinstallHook: Boolean) {

    }

    override fun setEnabled(enable: Boolean) {

    }

    override fun handleMessage(msg: Message): Boolean {
        if (handlingMessage) {
            return false
        }
        // Returning true tells the Handler the message is consumed, so after exit nothing reaches
        // the kept callback or the handler itself.
        if (GameRuntime.exited) {
            logWarning("Ignore handleMessage(${msg.what} ${messageNames[msg.what]}) when GameRuntime exited")
            return true
        }
        var handled = false
        val startTime = System.currentTimeMillis()
        var err: ResultException? = null
        try {
            try {
                when (msg.what) {
                    msgCreate -> {
                        handled = false
                        PluginHostManager.handleMessage(msg.obj)
                    }
                    msgConfigurationChanged -> {
                        handled = false
                        val configuration = msg.obj as Configuration
                        logInfo("CONFIGURATION_CHANGED ${configuration.orientation}")
                        //更新屏幕方向
                        AdPluginManager.uploadActivityOrientation(when (configuration.orientation) {
                            Configuration.ORIENTATION_PORTRAIT -> {
                                1
                            }
                            Configuration.ORIENTATION_LANDSCAPE -> {
                                0
                            }
                            else -> -1
                        })
                        // With no initial application the message is consumed, so neither the kept
                        // callback nor the system handler applies the configuration.
                        if (AppRuntime.instance.activityThread.initialApplication == null) {
                            handled = true
                            logWarning("Game application in ActivityThread was null, ignore CONFIGURATION_CHANGED")
                        }
                    }

                    msgLaunch -> {
                        handled = false
                        PluginHostManager.handleCallback(hostContext, msg.obj, null)
                    }
                    msgStop -> {
                        handled = false
                        PluginHostManager.handleNewIntent(msg.obj)
                    }

                    msgDestroy -> {
                        handled = false
                        PluginHostManager.handleAcknowledge(msg.obj)
                    }
                    msgExecuteTransaction -> {
                        // This is the only branch whose result comes from PluginHostManager; a
                        // true result stops forwarding.
                        handled = PluginHostManager.onMessageReceived(hostContext, msg)
                    }
                    msgPause -> {
                        handled = false
                        PluginHostManager.handleReply(msg.obj)
                    }
                    msgSchedule -> {
                        handled = false
                        PluginHostManager.handleResult(msg.obj)
                    }
                    msgScheduleCrash -> {
                        val msg = msg.obj as? String
                        // Consumed only when the text contains "Bad notification"; a null or
                        // non-String obj gives false and is forwarded.
                        handled = (msg?.contains("Bad notification") == true).also {
                            if (it) logVerbose("ActivityThread SCHEDULE_CRASH $msg")
                        }
                    }
                    else -> {
                        handled = false
                    }
                }
            } catch (e: ResultException) {
                err = e
            }
            if (err == null) {
                try {
                    handlingMessage = true
                    if (!handled) {
                        handled = previousCallback?.handleMessage(msg) ?: false
                    }
                } catch (e: ResultException) {
                    err = e
                }
            }
            if (err != null) {
                logThrowable(err)
                // A non-null result on the exception wins; otherwise the kept callback decides,
                // and GameRuntime then exits.
                handled = err.result ?: (previousCallback?.handleMessage(msg) ?: false)
                GameRuntime.exit()
            }
        } finally {
            handlingMessage = false
            logFormatted(
                "handleMessage(%s %s) result:%s cost %s ms",
                msg.what,
                messageNames[msg.what],
                handled,
                System.currentTimeMillis() - startTime
            )
        }
        return handled
    }

    companion object {
        /**
         * True above O_MR1, or on O_MR1 itself when VersionCheck.previewSdk is positive.
         */
        private val newerSdk = Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 || (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 && VersionCheck.previewSdk > 0)
        /**
         * -1 takes the place of ids that do not apply to the running SDK range: msgLaunch and
         * msgStop on newer SDKs, msgExecuteTransaction on older ones.
         */
        private val msgLaunch = if (newerSdk) -1 else ActivityThreadHandlerRef.getLaunchActivity()
        private val msgExecuteTransaction = if (newerSdk) ActivityThreadHandlerRef.getExecuteTransaction() else -1
        private val msgCreate = ActivityThreadHandlerRef.getCreateService()
        private val msgDestroy = ActivityThreadHandlerRef.getServiceArgs()
        private val msgPause = ActivityThreadHandlerRef.getBindService()
        private val msgSchedule = ActivityThreadHandlerRef.getUnbindService()
        private val msgScheduleCrash = ActivityThreadHandlerRef.getScheduleCrash()
        private val msgStop = if (newerSdk) -1 else ActivityThreadHandlerRef.getNewIntent()
        private val msgConfigurationChanged = ActivityThreadHandlerRef.getConfigurationChanged()
        /**
         * Shared by every instance and filled by collectMessageNames; lookups give null until it
         * has run.
         */
        val messageNames = HashMap<Int, String>()
    }
}
