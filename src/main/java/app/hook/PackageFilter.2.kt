package app.hook

import android.content.Intent
import android.os.Build

object PackageFilter {
    /**
     * The set is built on first use. Actions must match exactly.
     */
    private val intentActions: HashSet<String> by lazy {
        val actions = hashSetOf<String>()
        actions.add("android.media.action.IMAGE_CAPTURE")
        actions.add("android.media.action.VIDEO_CAPTURE")
        actions.add("android.intent.action.PICK")
        actions.add("android.intent.action.INSTALL_PACKAGE")
        actions.add("android.intent.action.VIEW")
        actions.add("android.intent.action.CHOOSER")
        actions.add("android.intent.action.GET_CONTENT")
        actions.add("android.intent.action.DIAL")
        actions.add("android.intent.action.WEB_SEARCH")
        actions.add("android.app.action.CONFIRM_APP_LOCK")
        actions.add("com.android.camera.action.CROP")
        actions.add("com.flyme.permission.intent.action.notification")
        actions.add("android.intent.action.SENDTO")
        actions.add("android.intent.action.SEND")
        // This settings action is added only on API 26 and later.
        if (Build.VERSION.SDK_INT >= 26) {
            actions.add("android.settings.MANAGE_UNKNOWN_APP_SOURCES") // 打开外部安装权限
        }
        // Adds whatever action createChooser puts on its wrapper intent. A failure is ignored so
        // the rest of the set is still built.
        try {
            val chooser = Intent.createChooser(Intent(Intent.ACTION_SEND), "")
            chooser.action?.let {
                actions.add(it)
            }
        } catch (ignore: Throwable) {
        }
        actions.add("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE")
        actions.add("android.bluetooth.adapter.action.REQUEST_ENABLE")
        actions
    }
    private val categories: HashSet<String> by lazy {
        val categories = hashSetOf<String>()
        categories.add("android.intent.category.HOME")
        categories
    }
    /**
     * Starts with the running app's own package. It stays mutable through addWhitelistedPackage.
     */
    val packageWhitelist: HashSet<String> by lazy {
        val packageWhitelist = hashSetOf<String>()
        packageWhitelist.add(AppContextHolder.packageName)
        packageWhitelist.add("com.google.android.webview")
        packageWhitelist.add("org.chromium.chrome")
        packageWhitelist.add("com.m4399.gamecenter")
        packageWhitelist.add("com.le.android.webview")
        packageWhitelist.add("com.yulong.android.launcher3")
        packageWhitelist.add("com.miui.contentcatcher")
        packageWhitelist.add("com.miui.catcherpatch")
        packageWhitelist.add("com.miui.securitycenter")
        packageWhitelist.add("com.vivo.permissionmanager")
        packageWhitelist.add("com.iqoo.secure")
        packageWhitelist.add("com.oppo.launcher")
        packageWhitelist.add("com.color.safecenter")
        packageWhitelist.add("com.oppo.feature.screen.heteromorphism")
        packageWhitelist.add("com.oppo.feature.fullscreenmultitasking")
        packageWhitelist.add("com.meizu.safe")
        packageWhitelist.add("com.bbk.launcher2")
        packageWhitelist.add("com.huawei.systemmanager")
        packageWhitelist.add("com.huawei.webview")
        packageWhitelist.add("com.huawei.android.internal.app")
        packageWhitelist.add("com.xmcy.hykb")
        packageWhitelist.add("com.tencent.mm")
        packageWhitelist.add("com.tencent.mobileqq")
        packageWhitelist.add("com.sina.weibo")
        packageWhitelist.add("com.eg.android.AlipayGphone")
        packageWhitelist.add("android")
        packageWhitelist.add("com.meizu.safe")
        packageWhitelist.add("com.hykb.yuanshenmap")
        packageWhitelist.add("com.mediatek.webview")
        packageWhitelist.add("com.google.android.documentsui")
        packageWhitelist
    }
    val packagePrefixes: ArrayList<String> by lazy {
        val prefixes = ArrayList<String>()
        prefixes.add("com.android")
        prefixes
    }
    private val hostPackages: ArrayList<String> by lazy {
        val hostPackages = ArrayList<String>()
        hostPackages.add("com.m4399.gamecenter")
        hostPackages.add("com.m4399.gamecenter.shell")
        hostPackages.add("com.plugingame.demo")
        hostPackages.add("com.plugingame.demo.shell")
        hostPackages
    }
    val cloudGameAppPackages: HashSet<String> by lazy {
        val packages = hashSetOf<String>()
        packages.add("com.m4399.youpai")
        packages.add("com.m4399.gamecenter.cloudgame")
        packages.add("com.m4399.gamecenter.cloudgamemg")
        packages
    }
    private val cloudGamePackages: HashSet<String> by lazy {
        val packages = hashSetOf<String>()
        packages.add("com.m4399.youpai") //包名
        packages.add("com.m4399.gamecenter.cloudgame")
        packages.add("com.m4399.gamecenter.cloudgamemg")
        packages
    }
    private val minigamePackages: HashSet<String> by lazy {
        val packages = hashSetOf<String>()
        packages.add("com.hykb.minigame")
        packages.add("com.m4399.minigame")
        packages
    }

    fun addWhitelistedPackage(packageName: String) {
        packageWhitelist.add(packageName)
    }

    fun isWhitelistedAction(action: String?) = intentActions.contains(action)

    /**
     * Any name starting with "com.android" passes, except exactly "com.android.vending". Otherwise
     * the name must be in packageWhitelist.
     */
    fun isPackageWhitelisted(packageName: String) =
        (packagePrefixes.any {
            packageName.startsWith(it) && packageName != "com.android.vending"
        }
                ||
                packageWhitelist.contains(packageName))

    fun isWhitelistedCategory(category: String?) = categories.contains(category)

    /**
     * Reads AppContextHolder.packageName, while isCloudGameRunning and isHostApp read
     * AppContext.context.packageName.
     */
    fun isSelfWhitelisted() = hostPackages.contains(AppContextHolder.packageName)

    fun isCloudGameRunning(): Boolean {
        return cloudGamePackages.contains(AppContext.context.packageName)
    }

    fun isMinigamePackage(pkg: String): Boolean {
        return minigamePackages.contains(pkg)
    }

    /**
     * A "*" entry in cloudGameAppPackages makes every app count as the host.
     */
    fun isHostApp(): Boolean {
        return cloudGameAppPackages.contains(AppContext.context.packageName)
                ||
                cloudGameAppPackages.contains("*")
    }

    /**
     * True only for whitelisted packages that the package manager does not report as plugin
     * packages.
     */
    fun shouldHook(pkg: String): Boolean {
        return isPackageWhitelisted(pkg) &&
                !GameServiceHolder.packageManager.isPluginPackage(pkg)
    }

    /**
     * A matching action wins at once. Failing that, one whitelisted category is enough. A null
     * action and null categories give false.
     */
    fun isWhitelistedIntent(intent: Intent): Boolean {
        if (isWhitelistedAction(intent.action)) {
            return true
        }
        intent.categories?.let { categories ->
            categories.forEach { category ->
                if (isWhitelistedCategory(category)) {
                    // forEach is inline, so this returns from isWhitelistedIntent itself.
                    return true
                }
            }
        }
        return false
    }
}
