package app.hook

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Message
import app.hook.ActivityThreadRef.ActivityClientRecordRef
import app.hook.ActivityThreadRef.BindServiceDataRef
import app.hook.ActivityThreadRef.CreateServiceDataRef
import app.hook.ActivityThreadRef.NewIntentDataRef
import app.hook.ActivityThreadRef.ServiceArgsDataRef

/**
 * The game's side of ActivityThread's messages in a game process (ActivityThreadHandlerHook hands
 * them over): a stub activity or service that the core started for a game's component is turned
 * back into the game's own before the framework creates it. The stub's intent carries the game's
 * intent in EXTRA_GAME_INTENT and, for an activity, may carry its ActivityInfo in
 * EXTRA_GAME_ACTIVITY_INFO.
 */
object PluginHostManager {
    /** -1 until the game process is initialised; the runtime's overrides apply from 0 on, and 1 once the game's application is created. */
    @get:JvmName("initFlagValue")
    var initFlag = -1

    fun getInitFlag(): Int = initFlag

    fun getProcessName(): String = GameRuntime.processName

    private fun gameIntentOf(intent: Intent?): Intent? = intent?.getParcelableExtra("EXTRA_GAME_INTENT")

    private fun gameActivityInfoOf(intent: Intent?): ActivityInfo? = intent?.getParcelableExtra("EXTRA_GAME_ACTIVITY_INFO")

    /**
     * The game's intent of a stub activity; a process that no game is bound to yet binds the game
     * first, in the process that the stub intent names (EXTRA_GAME_PROCESS).
     */
    private fun launchedGameIntent(context: Context, stubIntent: Intent?): Intent? {
        val gameIntent = gameIntentOf(stubIntent) ?: return null
        val pkg = gameIntent.component?.packageName ?: gameIntent.`package` ?: return gameIntent
        if (AppConfig.initialApplication == null) {
            GameRuntime.initApplication(context, pkg, stubIntent?.getStringExtra("EXTRA_GAME_PROCESS") ?: pkg)
        }
        return gameIntent
    }

    /** CREATE_SERVICE: the stub service stands for the game's service that the core recorded. */
    fun handleMessage(data: Any?) {
        val ref = CreateServiceDataRef.wrap(data)
        ref.info = GameServiceHolder.instance.activityManager.getTargetService(ref.info ?: return) ?: return
    }

    /** LAUNCH_ACTIVITY, before Android P: the record gets the game's intent and activity. */
    fun handleCallback(context: Context, record: Any?, unused: Any?) {
        val ref = ActivityClientRecordRef.wrap(record)
        val stubIntent = ref.intent
        ref.intent = launchedGameIntent(context, stubIntent) ?: return
        gameActivityInfoOf(stubIntent)?.let { ref.activityInfo = it }
    }

    /** NEW_INTENT: each stub intent is replaced by the game's. */
    fun handleNewIntent(data: Any?) {
        val ref = NewIntentDataRef.wrap(data)
        ref.intents = ref.intents?.map { gameIntentOf(it as Intent?) ?: it }
    }

    /** SERVICE_ARGS: the game's service gets the game's intent. */
    fun handleAcknowledge(data: Any?) {
        val ref = ServiceArgsDataRef.wrap(data)
        gameIntentOf(ref.args)?.let { ref.args = it }
    }

    /** BIND_SERVICE. */
    fun handleReply(data: Any?) {
        val ref = BindServiceDataRef.wrap(data)
        gameIntentOf(ref.intent)?.let { ref.intent = it }
    }

    /** UNBIND_SERVICE. */
    fun handleResult(data: Any?) = handleReply(data)

    /**
     * EXECUTE_TRANSACTION, from Android P: each LaunchActivityItem of the transaction gets the
     * game's intent and activity. The message is always left to the framework.
     */
    fun onMessageReceived(context: Context, msg: Message): Boolean {
        val callbacks = msg.obj?.javaClass?.getMethod("getCallbacks")?.invoke(msg.obj) as List<*>? ?: return false
        for (item in callbacks) {
            if (item == null || item.javaClass.simpleName != "LaunchActivityItem") continue
            val stubIntent = getFieldValue(item, "mIntent") as Intent?
            setFieldValue(item, "mIntent", launchedGameIntent(context, stubIntent) ?: continue)
            gameActivityInfoOf(stubIntent)?.let { setFieldValue(item, "mInfo", it) }
        }
        return false
    }
}

/** CompatManager names it RuntimeConfig. */
typealias RuntimeConfig = PluginHostManager
