/*
 * Intercepts calls to the activity-manager interface by method name, changing arguments or results
 * so that the game's activities and intents are resolved against the runtime and a remote activity
 * manager, not the system alone. registerHooks fills the hook map with one hook per method. Each
 * hook's invokeHook does one of three things: it edits args in place and then calls
 * super.invokeHook, it reworks what super returns, or it returns its own value without calling
 * super. Start requests go first to the remote activity manager from RemoteServiceProxies, which
 * may hand back a replacement Intent. When it does, GameRuntime.serverUid is refreshed from
 * getServerPid; StartActivityHook and StartActivitiesHook both write this shared state. Intents
 * the remote side does not return are checked against interceptors, special actions and package
 * whitelists in a fixed order, and an intent that matches none of them gets a not-resolved code.
 */
package app.hook

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.ActivityManager.TaskDescription
import android.app.PendingIntent
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.Parcelable
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import app.hook.ActivityManagerReflector.AppTaskReflector
import app.hook.ActivityThreadRef.ActivityClientRecordRef
import com.m4399.module_runtime.app.hook.provider.ContentProviderStubBase
import com.m4399.module_runtime.server.am.WindowPreview
import java.io.File
import java.lang.reflect.Method
import java.util.Arrays

/**
 * Activity manager hook.
 */
class ActivityManagerHook2(hostContext: Context) : HookBase(hostContext) {
    /**
     * Each subclass below supplies its method name through hookName, while FallbackHook and
     * NamedMethodHook take the name as a constructor string; getActivityClientController is
     * included so the controller object handed back is itself wrapped by hooks.
     */
    override fun registerHooks(hooks: MutableMap<String, BaseHook>) {
        addHook(hooks, StartActivityHook(getHostContext()))
        addHook(hooks, StartActivityAsUserHook(getHostContext()))
        addHook(hooks, StartActivityAsCallerHook(getHostContext()))
        addHook(hooks, StartActivityAndWaitHook(getHostContext()))
        addHook(hooks, StartActivityWithConfigHook(getHostContext()))
        addHook(hooks, StartActivityIntentSenderHook(getHostContext()))
        addHook(hooks, StartVoiceActivityHook(getHostContext()))
        addHook(hooks, StartNextMatchingActivityHook(getHostContext()))
        addHook(hooks, StartActivityFromRecentsHook(getHostContext()))
        addHook(hooks, CrashApplicationHook(getHostContext()))
        addHook(hooks, GetRunningAppProcessesHook(getHostContext()))
        addHook(hooks, GetAppTasksHook(getHostContext()))
        addHook(hooks, GetCallingPackageHook(getHostContext()))
        addHook(hooks, GetIntentSenderHook(getHostContext()))
        addHook(hooks, GetIntentSenderWithFeatureHook(getHostContext()))
        addHook(hooks, AddPackageDependencyHook(getHostContext()))
        addHook(hooks, GetTaskForActivityHook(getHostContext()))
        addHook(hooks, OverridePendingTransitionHook(getHostContext()))
        addHook(hooks, GetCurrentUserHook(getHostContext()))
        addHook(hooks, GetTasksHook(getHostContext()))
        addHook(hooks, FinishActivityHook(getHostContext()))
        addHook(hooks, ActivityPausedHook(getHostContext()))
        addHook(hooks, StartActivitiesHook(getHostContext()))
        addHook(hooks, IsKeepFrozenHook(getHostContext()))
        addHook(hooks, FallbackHook("killBackgroundProcesses"))
        addHook(hooks, FallbackHook("reportSizeConfigurations"))
        addHook(hooks, GetActivityClientControllerHook(getHostContext()))
        addHook(hooks, NamedMethodHook("moveTaskToFront"))
        addHook(hooks, SetTaskDescriptionHook(getHostContext()))
        addHook(hooks, FallbackHook("isTopOfTask"))
    }

    /**
     * Set task description hook.
     */
    class SetTaskDescriptionHook(hostContext: Context) : BaseHook(hostContext) {
        /**
         * If any argument is a TaskDescription whose label is null, the call is dropped and null
         * is returned without reaching super; any other argument list, including null, is passed
         * through untouched.
         */
        override fun invokeHook(who: Any?, method: Method, args: Array<Any?>?): Any? {
            if (args != null) {
                for (obj in args) {
                    if (null == obj) {
                        continue
                    }
                    if (obj is TaskDescription) {
                        val taskDescription = obj as TaskDescription
                        if (null == taskDescription.getLabel()) {
                            return null
                        }
                    }
                }
            }
            return super.invokeHook(who, method, args)
        }

        override val hookName: String
            get() = "setTaskDescription"
    }

    /**
     * Get activity client controller hook.
     */
    class GetActivityClientControllerHook(hostContext: Context) : BaseHook(hostContext) {
        /**
         * The real controller is fetched first through super, then an OldObjectHook is built
         * around it with a HookInstaller attached, and that built object is returned to the caller
         * in place of the original.
         */
        override fun invokeHook(who: Any?, method: Method, args: Array<Any?>?): Any? {
            val iClientController = super.invokeHook(who, method, args)
            val hook = OldObjectHook(context, iClientController)
            hook.addInstaller(HookInstaller(context))
            return hook.build()
        }

        override val hookName: String
            get() = "getActivityClientController"
    }

    /**
     * Batch start activities hook.
     */
    class StartActivitiesHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        /**
         * Each intent in the array is offered to the remote activity manager with the shared
         * serverUid, string cache and process name; a non-null reply replaces that slot and
         * refreshes serverUid before the next intent, while null replies leave the original intent
         * in place; args must be non-null here.
         */
        override fun invokeHook(who: Any?, method: Method, args: Array<Any?>?): Any? {
            // The Intent array is argument 3 above API 29 (or on an API 29 preview), otherwise argument 2
            val intentIndex: Int = if (Build.VERSION.SDK_INT > 29 || Build.VERSION.SDK_INT == 29 && VersionCheck.getPreviewSdk() > 0) 3 else 2
            val intents = args!![intentIndex] as Array<Intent>
            for (i in intents.indices) {
                val intent = intents[i]
                val out: Intent? = RemoteServiceProxies.instance!!
                    .activityManager
                    .startActivity(intent,
                        GameRuntime.serverUid,
                        GameRuntime.stringCache,
                        GameRuntime.processName)
                if (out != null) {
                    GameRuntime.serverUid = GameRuntime.getServerPid()
                    intents[i] = out
                }
            }
            return super.invokeHook(who, method, args)
        }

        override val hookName: String
            get() = "startActivities"
    }

    /**
     * Get current user hook.
     */
    class GetCurrentUserHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "getCurrentUser"

        /**
         * Always answers null without calling through, whatever arguments arrive.
         */
        override fun invokeHook(who: Any?, method: Method, args: Array<Any?>?): Any? {
            return null
        }
    }

    /**
     * Add package dependency hook.
     */
    class AddPackageDependencyHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        /**
         * Adds no logic of its own; the call goes through PackageSpoofHook's handling under this
         * method name.
         */
        override val hookName: String
            get() = "addPackageDependency"
    }

    /**
     * Get intent sender hook.
     */
    open class GetIntentSenderHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        /**
         * Position in args of the Intent array; the flags slot is read two positions later, so
         * with 5 the array is args[5] and flags args[7].
         */
        private var offset = 5
        override val hookName: String
            get() = "getIntentSender"

        /**
         * The position comes from getOffset rather than the field, so a subclass overriding
         * getOffset moves where both the array and the flags slot are read.
         */
        override fun invokeHook(who: Any?, method: Method, args: Array<Any?>?): Any? {
            val index = getOffset()
            val intentArrayIndex = index + 2
            // Argument lists too short to hold the Intent array pass through unchanged.
            if (null == args || args.size == 0 || args.size <= index) {
                return super.invokeHook(who, method, args)
            }
            val type = args[0] as Int
            // Only an array in that slot is handled; the sender type in args[0] is sent to the
            // remote side alongside a mutable copy of the intents, which the remote call may edit.
            if (args[index] is Array<*>) {
                val intentArray = args[index] as Array<out Intent>
                val intents: MutableList<Intent> = mutableListOf(*intentArray)
                val isSuccess: Boolean = RemoteServiceProxies.instance!!
                    .activityManager
                    .getIntentSender(intents, type)
                // The edited list is copied back into args only on success, so a failed remote
                // call leaves the caller's array as it was.
                if (isSuccess) {
                    args[index] = intents.toTypedArray()
                }
                // On success, an Int found two slots after the array becomes FLAG_UPDATE_CURRENT
                // and the type in args[0] is overwritten even when that flags slot is absent or
                // not an Int.
                if (isSuccess && args.size > intentArrayIndex) {
                    if (args[intentArrayIndex] is Int) {
                        args[intentArrayIndex] = PendingIntent.FLAG_UPDATE_CURRENT
                    }
                    // Intent sender type: service
                    args[0] = 4
                }
                // On failure, an intent whose component class matches this one fixed name makes
                // the hook return null without calling through; any other intent still reaches
                // super.
                if (!isSuccess) {
                    for (intent in intents) {
                        val component: ComponentName? = intent.getComponent()
                        val cls: String? = (component?.getClassName())
                        if ("com.tencent.mm.plugin.base.stub.WXEntryActivity" == cls) {
                            return null
                        }
                    }
                }
            }
            return super.invokeHook(who, method, args)
        }

        open fun getOffset(): Int {
            return offset
        }

        open fun setOffset(offset: Int) {
            this.offset = offset
        }
    }

    /**
     * Get intent sender with feature hook.
     */
    class GetIntentSenderWithFeatureHook(hostContext: Context) :
        GetIntentSenderHook(hostContext) {
        /**
         * Holds its own offset so the base logic, which reads getOffset, finds the array at
         * args[6] and flags at args[8] for this method.
         */
        private var offset = 6
        override fun getOffset(): Int {
            return offset
        }

        override fun setOffset(offset: Int) {
            this.offset = offset
        }

        override val hookName: String
            get() = "getIntentSenderWithFeature"
    }

    /**
     * Get running app process hook.
     */
    class GetRunningAppProcessesHook(hostContext: Context) : BaseHook(hostContext) {
        /**
         * Results come only from the remote activity manager; super is never called, so the
         * system's own list is not consulted.
         */
        override fun invokeHook(who: Any?, method: Method, args: Array<Any?>?): Any? {
            val results =
                RemoteServiceProxies.instance!!.activityManager.getRunningAppProcesses()
            // An empty or null remote list gets one synthetic entry for this process, but only
            // once PluginHostManager reports an init flag of zero or more; otherwise the empty or
            // null result is returned as is.
            if ((results == null || results.isEmpty()) && PluginHostManager.getInitFlag() > -1) {
                val mine: ActivityManager.RunningAppProcessInfo = ActivityManager.RunningAppProcessInfo()
                mine.processName = (GameRuntime.processName)
                mine.pid = Process.myPid()
                mine.uid = Process.myUid()
                mine.pkgList = arrayOf<String?>(GameRuntime.getPackageName())
                mine.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

                // A non-null empty list from the remote side is appended to directly; null becomes
                // a new ArrayList, so a null remote result yields a one-element list describing
                // this process as foreground.
                val list: MutableList<ActivityManager.RunningAppProcessInfo> = results ?: ArrayList()
                list.add(mine)
                return list
            }
            return results
        }

        override val hookName: String
            get() = "getRunningAppProcesses"
    }

    /**
     * Get tasks hook.
     */
    class GetTasksHook(hostContext: Context) : BaseHook(hostContext) {
        /**
         * The system's result must be an ArrayList of RunningTaskInfo, as it is cast without a
         * check.
         */
        override fun invokeHook(who: Any?, method: Method, args: Array<Any?>?): Any? {
            val result =
                super.invokeHook(who, method, args) as ArrayList<ActivityManager.RunningTaskInfo>
            if (!result.isEmpty()) {
                for (task in result) {
                    // The activity map is re-read for every task, and each task's topActivity is
                    // set from the same local activities, so every task in the list ends up with
                    // the same value.
                    val activityRecordMap =
                        AppRuntime.getRUNTIME().getActivityThread().getActivities()
                    if (activityRecordMap != null) {
                        val map = activityRecordMap.values ?: continue
                        for (activityClientRecord1 in map) {
                            // Records are decoded into typed reference wrappers; records whose
                            // activity is null are skipped before the resumed check.
                            val record = TypeConverter.decode(
                                ActivityClientRecordRef::class.java,
                                activityClientRecord1) as ActivityClientRecordRef
                            if (record.getActivity() == null) {
                                continue
                            }

                            val activityInstance = record.getActivity()
                            val activityWrapper = TypeConverter.decode(
                                ActivityWrapper::class.java,
                                activityInstance) as ActivityWrapper

                            // When several local activities report resumed, the last one visited
                            // is what remains as topActivity.
                            if (activityWrapper.isResumed()) {
                                task.topActivity = record.getActivity().intent.component
                            }
                        }
                    }
                }
            }
            return result
        }

        override val hookName: String
            get() = "getTasks"
    }

    /**
     * Get app tasks hook.
     */
    class GetAppTasksHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        /**
         * Entries whose base intent does not mention the game's package name are dropped from the
         * system's list; the filtering is skipped when that name is empty.
         */
        @SuppressLint("WrongConstant")
        override fun invokeHook(who: Any?, method: Method, args: Array<Any?>?): Any? {
            val ret = super.invokeHook(who, method, args) as MutableList<Any>
            // From API 25 previews onward each entry is an IBinder that is turned into an IAppTask
            // proxy before wrapping; on older versions the entry is wrapped directly.
            if (Build.VERSION.SDK_INT > 25 || Build.VERSION.SDK_INT == 25 && VersionCheck.getPreviewSdk() > 0) {
                var i = 0
                while (i < ret.size) {
                    val baseIntent: Intent = (AppTaskReflector.newAppTask(
                        android.app.IAppTask.Stub.asInterface(ret[i] as IBinder)) as ActivityManager.AppTask).taskInfo.baseIntent
                    val packageName: String = baseIntent.toString()
                    // The check is a substring test on the whole Intent.toString() text, and tasks
                    // mentioning the WindowPreview class are also removed on this branch.
                    if (GameRuntime.getPackageName().length > 0 && (!packageName.contains(GameRuntime.getPackageName()) || packageName.contains(
                            WindowPreview::class.java.name))) {
                        // Decrementing here and incrementing below leaves i unchanged, so the
                        // element shifted into the removed slot is checked next: removing at 0
                        // from [A, B] makes B the next one examined at index 0.
                        ret.removeAt(i--)
                    }
                    i++
                }
            }
            // API 25 and below
            else {
                var i = 0
                while (i < ret.size) {
                    val packageName: String =
                        (AppTaskReflector.newAppTask(ret[i]) as ActivityManager.AppTask).taskInfo.baseIntent.toString()
                    if (GameRuntime.getPackageName().length > 0 && !packageName.contains(
                            GameRuntime.getPackageName())
                    ) {
                        ret.removeAt(i--)
                    }
                    i++
                }
            }
            return ret
        }

        override val hookName: String
            get() = "getAppTasks"
    }

    /**
     * Start activity hook.
     */
    open class StartActivityHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "startActivity"

        /**
         * Steps run in a fixed order, and the first branch that matches decides the result. Later
         * branches edit the rewritten intent, while args[index] is replaced only on the remote
         * path.
         */
        override fun invokeHook(who: Any?, method: Method, args: Array<Any?>?): Any? {
            val index = findIntentArgIndex(args)
            if (index < 0) {
                throw IllegalArgumentException(
                    StringBuilder().append("The type 'Intent' could not be found in param : ")
                        .append(
                            if (args == null) null else Arrays.toString(args)).toString())
            }

            // Pending hook classes are run before any intent handling, on every start request.
            HookInstaller2.instance!!.runHookClasses()

            val raw = args!![index] as Intent
            // Branches below work on this rewritten intent, not on the raw argument, except the
            // overlay branch, which edits args[index] directly.
            val intent: Intent = PackageNameRewriter.rewriteIntentData(raw)
            val componentPkg: String? = intent.getComponent()?.packageName
            // For the plugin package used by AdPluginManager in app-plugin mode, the component's
            // private mPackage field is set to the game package by reflection, which also changes
            // the following package checks.
            if (componentPkg == AdPluginManager.getPluginPkgName2() && GameRuntime.getPackageName().length > 0 && AdPluginManager.isAppPlugin()
            ) {
                intent.component?.let { comp -> setFieldValue(comp, "mPackage", GameRuntime.getPackageName()) }

            }
            val resolvedPkg: String? = intent.getComponent()?.packageName
            // Targets in the runtime's own package, its shell package or the whitelist go straight
            // through; an intent without a component compares as null here and as an empty string
            // against the whitelist.
            if (resolvedPkg == AppRuntime.getRUNTIME().getPackageName()
                || intent.getComponent()?.packageName == AppRuntime.getRUNTIME().getShellPackageName()
                || getWhitelist().contains(intent.getComponent()?.packageName ?: "")) {
                return super.invokeHook(who, method, args)
            }

            // Interceptors are tried in list order. Int.MIN_VALUE means "not mine, try the next",
            // Int.MAX_VALUE means "call through", and any other value is returned as the start
            // result without reaching the system; who must be non-null here.
            for (interceptor in handlers) {
                val result: Int = interceptor.intercept(intent, who!!, method, args)
                if (result != Int.MIN_VALUE) {
                    if (result == Int.MAX_VALUE) {
                        return super.invokeHook(who, method, args)
                    }
                    return result
                }
            }

            PluginLogger.debug("dbg_startActivity", "in $intent")

            // A non-null reply from the remote activity manager replaces the intent argument and
            // refreshes serverUid before the call goes through; null falls to the local checks.
            val out: Intent? = RemoteServiceProxies.instance!!
                .activityManager
                .startActivity(intent,
                    GameRuntime.serverUid,
                    GameRuntime.stringCache,
                    GameRuntime.processName)
            if (out != null) {
                args[index] = out
                GameRuntime.serverUid = GameRuntime.getServerPid()

                return super.invokeHook(who, method, args)
            }

            // Resolution runs against the runtime context's package manager and is used only by
            // the whitelisted-package branch further down.
            val resolved = AppRuntime.getRUNTIME().getContext().getPackageManager()
                .resolveActivity(intent, 0)
            // For camera capture, a Uri in the "output" extra is swapped for a proxy Uri in both
            // the clip data and the extra; the call goes through whether or not any Uri was found.
            if (MediaStore.ACTION_IMAGE_CAPTURE == intent.action) {
                val extras = intent.extras
                if (extras != null) {
                    val outputUri = extras["output"] as? Uri
                    if (outputUri != null) {
                        rewriteClipUris(intent, ContentProviderStubBase.buildProxyUri(outputUri))
                    }
                }
                return super.invokeHook(who, method, args)
            }

            // For APK installs, the data Uri is swapped for a proxy Uri on API 24 and above; a
            // file Uri under the game's external data parent is then remapped when storage
            // redirection is on, and that second setDataAndType replaces the proxy.
            if (Intent.ACTION_INSTALL_PACKAGE == intent.action || (Intent.ACTION_VIEW == intent.action && "application/vnd.android.package-archive" == intent.type)) {
                if (intent.data != null) {
                    val data: Uri = intent.data!!
                    if (Build.VERSION.SDK_INT > 23) {
                        intent.setDataAndType(ContentProviderStubBase.buildProxyUri(data), intent.type)
                    }
                    if (data.scheme == "file" && StorageRedirector.isEnabled()) {
                        val parent: String = GameRuntime.getContext().getExternalFilesDir("")?.parent ?: ""
                        val path: String = data.path ?: ""
                        // Map the game's external data path onto its real Android/data directory
                        if (path.startsWith(parent)) {
                            val realGameAndroidData: String =
                                DataDirs.getPackageDataDir(GameRuntime.getPackageName()).path
                            val newPath = path.replace(parent, realGameAndroidData)
                            intent.setDataAndType(Uri.fromFile(File(newPath)), intent.type)
                        }
                        PluginLogger.debugTagLast("install apk convert uri from '$data' to '${intent.data}'")
                    }
                }
                return super.invokeHook(who, method, args)
            }

            // For whitelisted actions, package-scheme data is pointed at the runtime package and a
            // "pkg" extra is replaced with the runtime package name before calling through.
            if (PackageFilter.isWhitelistedAction(intent.action)) {
                if ("package" == intent.scheme) {
                    val dataUri: Uri? = intent.data
                    if (dataUri != null) {
                        val newDataUri: Uri = toPackageUri(dataUri)
                        intent.setDataAndType(newDataUri, intent.type)
                    }
                }
                val extras = intent.extras
                if (extras != null && extras["pkg"] != null) {
                    intent.removeExtra("pkg")
                    intent.putExtra("pkg", AppRuntime.getRUNTIME().getPackageName())
                }
                // The system result must be an Int here; for ACTION_VIEW, any code within the
                // fatal start-error range is turned into 0, and other results are returned
                // unchanged.
                val r: Int = super.invokeHook(who, method, args) as Int
                if (Intent.ACTION_VIEW == intent.action) {
                    if (ActivityManagerReflector.getFirstStartFatalErrorCode() <= r && r <= ActivityManagerReflector.getLastStartFatalErrorCode()) {
                        return 0
                    }
                }
                return r
            }

            // Applies the same package-Uri and "pkg" rewrites when the resolved activity's package
            // is whitelisted, but returns the system result without mapping error codes.
            if (resolved != null && resolved.activityInfo != null && PackageFilter.isPackageWhitelisted(
                    resolved.activityInfo.packageName)) {
                if ("package" == intent.scheme) {
                    val dataUri: Uri? = intent.data
                    if (dataUri != null) {
                        val newDataUri: Uri = toPackageUri(dataUri)
                        intent.setDataAndType(newDataUri, intent.type)
                    }
                }
                val extras = intent.extras
                if (extras != null && extras["pkg"] != null) {
                    intent.removeExtra("pkg")
                    intent.putExtra("pkg", AppRuntime.getRUNTIME().getPackageName())
                }
                return super.invokeHook(who, method, args)
            }

            // Overlay and write-settings screens get data pointing at the runtime package, or null
            // data when none was set; this edits args[index], which may differ from the rewritten
            // intent.
            if (getOverlayActions().contains(intent.action)) {
                val newIntent = args[index] as Intent
                val uri = (args[index] as Intent).data
                newIntent.data = if (uri != null) toPackageUri(uri) else null
                return super.invokeHook(who, method, args)
            }
            // Runtime permission requests pass through with no changes.
            if (getPermissionActions().contains(intent.action)) {
                return super.invokeHook(who, method, args)
            }
            // Anything not matched above returns the not-resolved start code and never reaches the
            // system.
            return ActivityManagerReflector.getStartIntentNotResolved()
        }

        /**
         * Order matters because the first interceptor returning a value other than Int.MIN_VALUE
         * ends the search.
         */
        private val handlers: List<MethodInterceptor> = listOf(
            CropIntentInterceptor(),
            BluetoothInterceptor(),
            PluginInstallHook(),
            HomeLauncherInterceptor(),
            TaptapRedirectHandler()
        )

        companion object {
            // Packages whose component targets skip all rewriting; the list sits in the companion,
            // so every StartActivityHook subclass shares this one mutable instance.
            private val WHITELIST: ArrayList<String> by lazy {
                arrayListOf(
                    "com.plugingame.demo",
                    "com.m4399.gamecenter",
                    "com.hykb.yuanshenmap",
                    "com.mobile.cloudgames"
                )
            }

            fun getWhitelist(): ArrayList<String> {
                return WHITELIST
            }

            private val OVERLAY_ACTIONS: ArrayList<String> by lazy {
                arrayListOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_MANAGE_WRITE_SETTINGS)
            }

            fun getOverlayActions(): ArrayList<String> {
                return OVERLAY_ACTIONS
            }

            private val PERMISSION_ACTIONS: ArrayList<String> by lazy {
                arrayListOf("android.content.pm.action.REQUEST_PERMISSIONS")
            }

            fun getPermissionActions(): ArrayList<String> {
                return PERMISSION_ACTIONS
            }
        }

        /**
         * The clip is rebuilt only when its first item has a Uri different from stubUri; later
         * items keep a Uri slot only if they had one, and every kept slot becomes stubUri.
         */
        private fun rewriteClipUris(intent: Intent, stubUri: Uri?) {
            val oldClip = intent.clipData
            if (oldClip != null && oldClip.itemCount >= 0) {
                val first = oldClip.getItemAt(0)
                val uri = first.uri
                if (uri != null && stubUri != uri) {
                    val newClip = ClipData(
                        oldClip.description,
                        ClipData.Item(first.text, first.htmlText, first.intent, stubUri)
                    )
                    for (i in 1 until oldClip.itemCount) {
                        val item = oldClip.getItemAt(i)
                        val itemUri = item.uri
                        newClip.addItem(
                            ClipData.Item(
                                item.text, item.htmlText, item.intent,
                                if (itemUri != null) stubUri else null
                            )
                        )
                    }
                    intent.clipData = newClip
                }
            }

            // A single Uri extra is replaced outright; for a list, one stubUri is added per
            // leading Uri, so [u1, u2, "x", u3] becomes [stub, stub], and a list with no leading
            // Uri leaves the extra untouched.
            if (intent.hasExtra("output")) {
                val out = intent.getParcelableExtra<Parcelable>("output")
                if (out is Uri) {
                    intent.putExtra("output", stubUri)
                } else if (out is ArrayList<*>) {
                    val newList = ArrayList<Uri?>()
                    val iterator = out.iterator()
                    // Stops at the first element that is not a Uri
                    while (iterator.hasNext() && iterator.next() is Uri) {
                        newList.add(stubUri)
                    }
                    if (newList.isNotEmpty()) {
                        intent.putExtra("output", newList)
                    }
                }
            }
        }

        /**
         * Returns the position of the first Intent argument, or -1 when args is null, empty or
         * holds no Intent.
         */
        private fun findIntentArgIndex(args: Array<Any?>?): Int {
            if (args.isNullOrEmpty()) {
                return -1
            }
            for (i in args.indices) {
                if (args[i] is Intent) {
                    return i
                }
            }
            return -1
        }

        /**
         * The input is only logged; the result is always "package:" followed by the runtime
         * package name.
         */
        private fun toPackageUri(uri: Uri): Uri {
            PluginLogger.debug(BaseHook.TAG, "uri:$uri")
            return Uri.parse("package:" + AppRuntime.getRUNTIME().getPackageName())
        }
    }

    /**
     * Start activity as user hook.
     */
    class StartActivityAsUserHook(hostContext: Context) : StartActivityHook(hostContext) {
        // Replaces the last argument equal to 0 with this process's uid
        private fun applyCallerUid(args: Array<Any?>?) {
            // Nothing changes when this process runs as uid 0; only boxed Int zeros match, so
            // [intent, 0, null, 0] gets index 3 replaced.
            if (Process.myUid() != 0 && args != null) {
                var found = -1
                for (i in args.indices) {
                    if (args[i] == 0) {
                        found = i
                    }
                }
                if (found >= 0) args[found] = Process.myUid()
            }
        }

        /**
         * The uid swap happens before the inherited beforeHook, so that logic already sees the
         * replaced value.
         */
        override fun beforeHook(who: Any?, method: Method, args: Array<Any?>?): Boolean {
            applyCallerUid(args)
            return super.beforeHook(who, method, args)
        }

        override val hookName: String
            get() = "startActivityAsUser"
    }

    /**
     * Start activity as caller hook.
     */
    class StartActivityAsCallerHook(hostContext: Context) :
        StartActivityHook(hostContext) {
        override val hookName: String
            get() = "startActivityAsCaller"
    }

    /**
     * Start activity and wait hook.
     */
    class StartActivityAndWaitHook(hostContext: Context) :
        StartActivityHook(hostContext) {
        override val hookName: String
            get() = "startActivityAndWait"
    }

    /**
     * Start activity with config hook.
     */
    class StartActivityWithConfigHook(hostContext: Context) :
        StartActivityHook(hostContext) {
        override val hookName: String
            get() = "startActivityWithConfig"
    }

    /**
     * Start activity intent sender hook.
     */
    class StartActivityIntentSenderHook(hostContext: Context) :
        StartActivityHook(hostContext) {
        override val hookName: String
            get() = "startActivityIntentSender"
    }

    /**
     * Start activity from recent hook.
     */
    class StartActivityFromRecentsHook(hostContext: Context) :
        StartActivityHook(hostContext) {
        override val hookName: String
            get() = "startActivityFromRecents"
    }

    /**
     * Start voice hook.
     */
    class StartVoiceActivityHook(hostContext: Context) :
        StartActivityHook(hostContext) {
        override val hookName: String
            get() = "startVoiceActivity"
    }

    /**
     * start next matching activity.
     */
    class StartNextMatchingActivityHook(hostContext: Context) :
        StartActivityHook(hostContext) {
        override val hookName: String
            get() = "startNextMatchingActivity"
    }

    /**
     * Get calling package hook.
     */
    class GetCallingPackageHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "getCallingPackage"
    }

    /**
     * Crash app hook.
     */
    class CrashApplicationHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "crashApplication"
    }

    /**
     * Get task for activity hook.
     */
    class GetTaskForActivityHook(hostContext: Context) : BaseHook(hostContext) {
        /**
         * When args[1] is Boolean true, it is set to false as soon as one affinity entry is empty,
         * null or starts with the task id found in args[0]; otherwise the arguments pass through
         * unchanged.
         */
        override fun invokeHook(who: Any?, method: Method, args: Array<Any?>?): Any? {
            if (null != args && args.size > 0 && args.size > 1 && java.lang.Boolean.TRUE == args[1]) {
                val taskIds = GameRuntime.taskAffinityMap
                for (key in taskIds.keys) {
                    val taskids = taskIds[key]
                    if ((null == taskids || taskids.isEmpty() || taskids[0] == args[0])) {
                        args[1] = false
                        break
                    }
                }
            }
            return super.invokeHook(who, method, args)
        }

        override val hookName: String
            get() = "getTaskForActivity"
    }

    /**
     * Override pending activity transition.
     */
    class OverridePendingTransitionHook(hostContext: Context) :
        PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "overridePendingTransition"

        /**
         * Every Int argument becomes 0 before calling through, so both animation resources in
         * (token, name, 17, 18) are sent as 0.
         */
        override fun invokeHook(who: Any?, method: Method, args: Array<Any?>?): Any? {
            if (null != args && args.size > 0) {
                for (i in args.indices) {
                    if (args[i] is Int) {
                        args[i] = 0
                    }
                }
            }
            return super.invokeHook(who, method, args)
        }
    }

    /**
     * A hook for token debug.
     */
    abstract class BinderTokenHook(hostContext: Context) :
        PackageSpoofHook(hostContext) {
        /**
         * Only logs the ActivityThread record found for the token in args[0]; the arguments and
         * the result are left unchanged.
         */
        override fun invokeHook(who: Any?, method: Method, args: Array<Any?>?): Any? {
            if (null != args && args.size > 0 && args[0] is IBinder) {
                val activities =
                    AppRuntime.getRUNTIME().getActivityThread().getActivities()
                val record: Any? = activities?.get(args[0] as IBinder)
                PluginLogger.debugTagLast(hookName + " "
                        + record)
            }
            return super.invokeHook(who, method, args)
        }
    }

    /**
     * Activity paused hook.
     */
    class ActivityPausedHook(hostContext: Context) : BinderTokenHook(hostContext) {
        override val hookName: String
            get() = "activityPaused"
    }

    /**
     * Finish activity hook.
     */
    class FinishActivityHook(hostContext: Context) : BinderTokenHook(hostContext) {
        override val hookName: String
            get() = "finishActivity"
    }

    /**
     * Is keep frozen
     */
    class IsKeepFrozenHook(hostContext: Context) : BaseHook(hostContext) {
        /**
         * Always answers false without calling through.
         */
        override fun invokeHook(who: Any?, method: Method, args: Array<Any?>?): Any? {
            return false
        }

        override val hookName: String
            get() = "isKeepFrozen"
    }

    /**
     * A log tag and a priority value declared for the class as a whole.
     */
    companion object {
        const val TAG = "ActivityManagerHookMethods"
        const val PRIORITY = 4
    }
}
