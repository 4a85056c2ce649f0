/*
 * Routes the host's app and activity lifecycle events to per-game compatibility handlers, and
 * answers package, process and permission questions for other hook code. A handler registered
 * under a name2 key gets an event first when that key equals the event's package name; every
 * handler in compatList then gets it, in insertion order. For the two Boolean queries,
 * dispatchToCompats stops at the first handler that returns true. Permission answers combine three
 * lazily read sources: the host's requested permissions, the game's requested permissions and the
 * game's declared permissions. GameRuntime must therefore be ready before the first game-side
 * check.
 */
package app.hook

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils

/**
 * As a singleton that itself implements AppLifecycleCallbacks, it can be installed wherever one
 * handler is expected, and it fans each call out to all the handlers it holds.
 */
object CompatManager : AppLifecycleCallbacks {
    /**
     * The host's permissions, read on first use: HookInstaller2 asks before any app info is loaded.
     * On failure it is empty, which makes every lacks* check report true.
     */
    private val hostPermissions: Set<String> by lazy {
        try {
            // requestedPermissions is null when the manifest requests nothing; that case also
            // yields an empty set, the same as a failed lookup.
            AppRuntime.hostContext.packageManager.getPackageInfo(AppRuntime.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.toSet() ?: hashSetOf()
        } catch (e: Exception) {
            PluginLogger.error("CompatManager.compat", "游戏权限获取失败")
            hashSetOf()
        }
    }
    /**
     * Keyed by each handler's name2, so there is at most one handler per package; registering a
     * second handler with the same name2 replaces the first.
     */
    private val compatsByPackage = mutableMapOf<String, AppLifecycleCallbacks>()
    /**
     * Handlers that see every event whatever the package, called in the order they were added in
     * init.
     */
    private val compatList = arrayListOf<AppLifecycleCallbacks>()
    
    private val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    
    private val contactsPermissions = arrayOf(
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS
    )
    
    /**
     * Maps a content provider authority to the permissions that runIfPermissionsMissing checks; an
     * authority missing from this map never triggers its block.
     */
    private val authorityPermissions = mapOf(
        "com.android.contacts" to arrayOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
        ),
        "com.android.calendar" to arrayOf(
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
        ),
        "com.android.voicemail" to arrayOf(
            "com.android.voicemail.permission.ADD_VOICEMAIL"
        )
    )

    /**
     * Unlike hostPermissions, a failed lookup is not caught here, so the exception reaches the
     * caller and the lazy initializer runs again on the next access.
     */
    val requestedPermissions: Array<String> by lazy {
        val packageInfo = GameRuntime.context.packageManager.getPackageInfo(GameRuntime.packageName, PackageManager.GET_PERMISSIONS)
        packageInfo?.requestedPermissions ?: arrayOf()
    }
    val declaredPermissions: List<String> by lazy {
        // Names of the permissions the game defines in its own manifest, as opposed to those it
        // requests; isPermissionAllowed grants these whatever the host holds.
        GameRuntime.context.packageManager.getPackageInfo(GameRuntime.packageName, PackageManager.GET_PERMISSIONS)?.permissions?.map { it.name } ?: listOf()
    }
    /**
     * The permissions that isPermissionAllowed may grant to the game even though the host does not
     * request them, provided the game requests them.
     */
    private val sensitivePermissions by lazy {
        ArrayList<String>().apply {
            add("android.permission.INTERACT_ACROSS_USERS")
            add("android.permission.INTERACT_ACROSS_USERS_FULL")
            add(Manifest.permission.ACCOUNT_MANAGER)
            add(Manifest.permission.BROADCAST_STICKY)
            add(Manifest.permission.READ_CALL_LOG)
            add(Manifest.permission.READ_PHONE_STATE)
            add(Manifest.permission.QUERY_ALL_PACKAGES)
            add(Manifest.permission.WRITE_SYNC_SETTINGS)
            add("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION")
            add(Manifest.permission.BLUETOOTH)
            add(Manifest.permission.BLUETOOTH_ADMIN)
            // The two newer Bluetooth permissions are added above API 30, or on API 30 itself when
            // VersionCheck.getPreviewSdk reports a value above zero.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R || (Build.VERSION.SDK_INT == Build.VERSION_CODES.R && VersionCheck.getPreviewSdk() > 0)) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
                add(Manifest.permission.BLUETOOTH_SCAN)
            }
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)
            add(Manifest.permission.READ_CONTACTS)
            add(Manifest.permission.GET_ACCOUNTS)
            add(Manifest.permission.WRITE_CONTACTS)
            add(Manifest.permission.NFC)
        }
    }
    private val shadowPackages by lazy {
        ArrayList<String>().apply {
            add("com.east2west.Shadowmatic")
            add("com.pujiadev.sunset.m4399")
            add("com.skyclean.game.solarsmash.m4399")
        }
    }
    private val eaPackages by lazy {
        arrayListOf<String>().apply {
            add("com.ea.games.r3_rowmad")
        }
    }
    private val mobbananaPackages by lazy {
        arrayListOf<String>().apply {
            add("com.mobbanana.kbnn2.m4399")
            add("com.mobbanana.xxmy.m4399")
            add("com.mobbanana.fcdr.m4399")
            add("com.mobbanana.qljzs.m4399")
            add("com.mobbanana.szlz.m4399")
            add("com.mobbanana.ttqds.m4399")
        }
    }
    /**
     * isCompatPackage matches these only on API 27 (O_MR1).
     */
    val legacyPackages by lazy {
        arrayListOf<String>().apply {
            add("com.mgc.stickman.rope.hero.twomad")
            add("com.WandaSoftware.TruckersofEurope3mad")
            add("com.mkarpenko.worldboxpl")
            add("com.skibidi.camertoilet.seek")
            add("com.happybubble.daddy.baby")
            add("com.milkstudio.rabbitman.meta")
            add("com.milkstudio.undersea.meta")
            add("com.onlyup.parkou.fatrat")
        }
    }
    val fbmPackages by lazy {
        arrayListOf<String>().apply {
            add("com.fbm.xkdjz")
        }
    }
    val supercatPackages by lazy {
        arrayListOf<String>().apply {
            add("com.veewo.supercat2")
            add("com.Fabraz.PlanetDiver.spacemafia.m4399")
            add("com.coffeestainstudios.goatsimulator.elm")
            add("com.akls.kcywysmn.gfcr")
            add("com.akls.hyslmn.ddfsnm")
            add("com.akls.hyslmn.zjzc")
            add("com.jq.csjjzm.zsmnwjj")
        }
    }
    val m4399Packages = setOf(
        "com.outfit7.herodash.m4399",
        "com.outfit7.mytalkingangela2.m4399",
        "com.outfit7.mytalkingangelafree.m4399",
        "com.outfit7.mytalkingtom2.m4399",
        "com.outfit7.mytalkingtomfriends.m4399",
        "com.outfit7.talkingtomgoldrun.m4399",
    )

    /**
     * register keys each handler by its name2, so each of these five is reached only for the
     * package its name2 returns; the seven in compatList receive every event.
     */
    init {
        register(compatsByPackage, FoldWidthAdjuster())
        register(compatsByPackage, CloudGamesYsHook())
        register(compatsByPackage, BeeCenterHook())
        register(compatsByPackage, VendingUpdateGuard())
        register(compatsByPackage, GamePlugin())
        compatList.add(MiGameSdkHook())
        compatList.add(VirtualPathPlugin())
        compatList.add(LebianUpgradeCallbacks())
        compatList.add(BugsnagCompat())
        compatList.add(RewardVideoActivityHook())
        compatList.add(CallbackRegistry2())
        compatList.add(StickManCompat())
    }

    /**
     * The package-specific handler is asked before the list, and evaluation stops at the first
     * true, so later handlers are not called at all. If no handler returns true, the result is
     * false.
     */
    private fun dispatchToCompats(pkg: String, block: (AppLifecycleCallbacks) -> Boolean): Boolean {
        val compat = compatsByPackage[pkg]
        if (compat != null && block(compat)) return true
        for (v in compatList) {
            if (block(v)) return true
        }
        return false
    }

    override fun shouldSkipActivity(activity: Activity): Boolean = dispatchToCompats(activity.packageName) { it.shouldSkipActivity(activity) }
    /**
     * CompatManager is never put into a map and so has no key; reading name2 throws.
     */
    override val name2: String
        get() = throw UnsupportedOperationException()

    /**
     * Unlike dispatchToCompats, this forwarder and the ones below call every handler without
     * stopping, the package-specific one first.
     */
    override fun onAppCreate(app: Application) {
        compatsByPackage[app.packageName]?.onAppCreate(app)
        for (v in compatList) {
            v.onAppCreate(app)
        }
    }

    override fun onActivityCreate(activity: Activity) {
        compatsByPackage[activity.packageName]?.onActivityCreate(activity)
        for (v in compatList) {
            v.onActivityCreate(activity)
        }
        // The launching intent may carry the game's own intent under EXTRA_GAME_INTENT. If that
        // intent targets the activity matched by isTransparentActivity, the activity just created
        // is finished, after all handlers have already seen onActivityCreate.
        val dx = activity.intent.getParcelableExtra<Intent>("EXTRA_GAME_INTENT")
        val cls = dx?.component?.className
        if (isTransparentActivity(cls)) {
            activity.finish()
        }
    }

    override fun onAppInfoLoaded(appInfo: ApplicationInfo) {
        compatsByPackage[appInfo.packageName]?.onAppInfoLoaded(appInfo)
        for (v in compatList) {
            v.onAppInfoLoaded(appInfo)
        }
    }

    override fun onAttachContext(context: Context) {
        compatsByPackage[context.packageName]?.onAttachContext(context)
        for (v in compatList) {
            v.onAttachContext(context)
        }
    }

    override fun onAppAttached(app: Application) {
        compatsByPackage[app.packageName]?.onAppAttached(app)
        for (v in compatList) {
            v.onAppAttached(app)
        }
    }

    override fun onActivityResume(activity: Activity) {
        compatsByPackage[activity.packageName]?.onActivityResume(activity)
        for (v in compatList) {
            v.onActivityResume(activity)
        }
    }

    override fun onActivityPause(activity: Activity) {
        compatsByPackage[activity.packageName]?.onActivityPause(activity)
        for (v in compatList) {
            v.onActivityPause(activity)
        }
    }

    override fun onActivityDestroy(activity: Activity) {
        compatsByPackage[activity.packageName]?.onActivityDestroy(activity)
        for (v in compatList) {
            v.onActivityDestroy(activity)
        }
    }

    override fun consumeBackPress(activity: Activity): Boolean = dispatchToCompats(activity.packageName) { it.consumeBackPress(activity) }

    /**
     * Public and takes the target map, but init only ever passes compatsByPackage.
     */
    fun register(map: MutableMap<String, AppLifecycleCallbacks>, compat: AppLifecycleCallbacks) {
        map[compat.name2] = compat
    }

    /**
     * Returns true as soon as one element of array is in set; an empty array gives false, which
     * the negating lacks* callers read as the permission being absent.
     */
    private fun containsAny(set: Set<String>, array: Array<String>): Boolean {
        for (s in array) {
            if (set.contains(s)) return true
        }
        return false
    }

    /**
     * An empty hostPermissions, for example after the lookup failed, makes this return false.
     */
    fun hasBluetoothPermission(): Boolean {
        for (x in hostPermissions) {
            if (x == Manifest.permission.BLUETOOTH || x == Manifest.permission.BLUETOOTH_ADMIN || x == Manifest.permission.BLUETOOTH_CONNECT) {
                return true
            }
        }
        return false
    }

    // Whether a permission check made by the game is answered as granted.
    fun isPermissionAllowed(permission: String?): Boolean {
        // An initFlag of -1 denies every check before any permission list is consulted.
        if (RuntimeConfig.initFlag == -1) return false
        if (TextUtils.isEmpty(permission)) return false
        if (declaredPermissions.contains(permission)) return true
        // Names ending in DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION are always granted; the !! is
        // only reached after the isEmpty check has ruled out null.
        if (permission!!.endsWith("DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION")) return true
        // The order matters here: a permission the game declares was already granted above even if
        // the host holds it, but one the host requests returns false and is left to the caller's
        // normal path; in hookPermissionCheck that path is superHook.
        if (hostPermissions.contains(permission)) return false

        // Example: READ_PHONE_STATE requested by the game but not by the host gives true, while a
        // game-requested permission that is not in sensitivePermissions gives false.
        return requestedPermissions.contains(permission) && sensitivePermissions.contains(permission)
    }

    /**
     * Checks only fbmPackages.
     */
    fun isDeclaredOrFbm(pkg: String?): Boolean = fbmPackages.contains(pkg)

    /**
     * Writes PERMISSION_GRANTED in place at each index whose permission isPermissionAllowed
     * grants, leaves the other entries as they were, and returns the same array. resultArray must
     * be at least as long as permissins, or the index write throws. An empty permission array
     * returns a new empty array rather than resultArray.
     */
    fun grantPermissionResults(resultArray: IntArray, permissins: Array<String>): IntArray {
        if (permissins.isEmpty()) return intArrayOf()

        for (i in 0 until permissins.size) {
            if (isPermissionAllowed(permissins[i])) resultArray[i] = PackageManager.PERMISSION_GRANTED
        }

        return resultArray
    }

    fun isSupercatPackage(packageName: String?): Boolean = supercatPackages.contains(packageName)

    fun isTransparentActivity(cmp: String?): Boolean {
        if (cmp.isNullOrEmpty()) return false
        return cmp == "com.anythink.china.activity.TransparentActivity"
    }

    /**
     * Runs block only when the authority is in the map and the host requests none of its
     * permissions; for example, for the calendar authority it runs when the host requests neither
     * READ_CALENDAR nor WRITE_CALENDAR.
     */
    fun runIfPermissionsMissing(authority: String, block: () -> Unit) {
        val ss = authorityPermissions[authority] ?: return
        if (ss.isEmpty()) return

        if (!containsAny(hostPermissions, ss)) block()
    }

    /**
     * True when the host requests neither fine nor coarse location.
     */
    fun lacksLocationPermissions(): Boolean = !containsAny(hostPermissions, locationPermissions)

    fun lacksContactsPermissions(): Boolean = !containsAny(hostPermissions, contactsPermissions)

    fun isMobbananaPackage(packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        // Matches by prefix, so any package starting with com.mobbanana counts, not just the
        // entries of mobbananaPackages that isCompatPackage checks.
        return packageName.startsWith("com.mobbanana")
    }

    fun isMatch3Package(packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return packageName == "com.awgame.match3"
    }
    
    fun isHurdlePackage(packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return packageName == "com.hkey.hurdle"
    }

    /**
     * Three cases qualify: a mobbanana list entry on any SDK, a legacy list entry only on API 27,
     * and one fixed package only on API 29 (Q).
     */
    fun isCompatPackage(packageName: String): Boolean {
        return (mobbananaPackages.contains(packageName) ||
                (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 && legacyPackages.contains(packageName)) ||
                (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && packageName == "com.mojang.minecraftpealpha"))
    }

    fun isShadowPackage(packageName: String?): Boolean = this.shadowPackages.contains(packageName)

    fun isEaPackage(packageName: String?): Boolean = eaPackages.contains(packageName)

    fun isSupercatOnOldSdk(packageName: String): Boolean {
        // True only below API 28 (P), and only for the first entry of supercatPackages.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && packageName == "com.veewo.supercat2")
    }

    fun isTaptapPackage(packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return packageName == "com.hijoe.tkmnq.taptap" || packageName == "com.az.dagong"
    }

    fun isCwysPackage(packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return packageName == "com.okjoy.cwys.m4399"
    }

    fun isLeitingPackage(packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return packageName == "com.leiting.wf.m4399"
    }

    fun isAdventurePackage(packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return packageName == "com.adventure.zdsj.hykb"
    }

    fun isFileManagerPackage(packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return packageName == "com.superapp.filemanager"
    }

    fun hasHostPermission(permission: String): Boolean {
        return hostPermissions.contains(permission)
    }

    fun isHcrsttPackage(packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return packageName == "com.zsfz.hcrstt"
    }

    fun isLebianProcess(processName: String): Boolean {
        // These are substring matches, so a process name containing any of the three fragments
        // anywhere counts.
        return processName.contains("lebian.dns") || processName.contains(":lbcore") || processName.contains(":lebian.bugreport")
    }

    fun isSensedevilPackage(packageName: String?): Boolean {
        // == is null-safe in Kotlin, so a null name simply gives false without a separate check.
        return packageName == "com.sensedevil.VTT" || packageName == "com.ubisoft.RCRArbysmod"
    }

    fun isM4399Package(pkg: String): Boolean {
        return m4399Packages.contains(pkg)
    }

    fun isUdidShareIntent(intent: Intent): Boolean {
        return intent.action == "com.wifi.open.udid.ACTION_SHARE"
    }
    
    fun lacksNfcPermission(): Boolean {
        // Only a host that requests NFC makes this false.
        for (x in hostPermissions) {
            if (x == Manifest.permission.NFC) return false
        }
        return true
    }

    /**
     * Being inline, superHook's body runs in the caller; it is invoked only when
     * isPermissionAllowed refuses, otherwise PERMISSION_GRANTED is returned boxed as Any.
     */
    inline fun hookPermissionCheck(permission: String, superHook: () -> Any?): Any? {
        return if (isPermissionAllowed(permission)) PackageManager.PERMISSION_GRANTED else superHook()
    }
}
