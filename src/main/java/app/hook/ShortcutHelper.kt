package app.hook

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils

import com.pm.api.DefaultAppManager

/**
 * 桌面快捷方式管理器
 *
 * 职责：创建/更新桌面快捷方式、检查快捷方式是否存在、构建快捷方式 Intent。
 * 支持 API 25+ 的 ShortcutManager 和旧版桌面 ContentProvider 两种方式。
 */
object ShortcutHelper {

    // ---- 常量 ----

    /** 快捷方式 SharedPreferences 名称 */
    const val SHORTCUT_PREF = "shortcut"

    /** 快捷方式日志标签 */
    private const val logTag = "shortCut"

    /** 快捷方式创建请求 Action */
    const val ACTION_CREATE = "com.m4399.shortcut.create"

    /** 快捷方式 ID 广播 Extra Key */
    const val EXTRA_ID = "extra_id"

    /** 快捷方式标签广播 Extra Key */
    const val EXTRA_LABEL = "extra_label"

    // ---- 快捷方式创建 ----

    /**
     * 构建快捷方式信息（HookEntry）
     *
     * 如果未指定 Intent，则使用 AppLaunchActivity 作为默认 Intent。
     *
     * @param hostContext   宿主 Context
     * @param gamePkgName 游戏包名
     * @param bitmap       快捷方式图标
     * @param label        快捷方式标签
     * @param intentForShortcut 自定义 Intent（null 则使用默认 AppLaunchActivity）
     * @return 构建好的 HookEntry
     */
    private fun buildShortcut(hostContext: Context, gamePkgName: String, bitmap: Bitmap, label: String, intentForShortcut: Intent?): HookEntry {
        // The ID is host package + "_" + game package, e.g. host "a.b" and game "c.d" give
        // "a.b_c.d". requestPinShortcut rebuilds this string to check existence, so both places
        // must use the same format.
        val builder = HookEntry.Builder(hostContext, hostContext.packageName + "_" + gamePkgName)
        builder.setShortLabel(label)

        val icon = ShortcutIcons.fromBitmap(bitmap)
        builder.setIcon(icon)

        // With no intent given, the default launch activity receives the game package name under
        // EXTRA_ID.
        if (intentForShortcut == null) {
            val intent = Intent(hostContext, AppLaunchActivity::class.java)
            intent.putExtra(EXTRA_ID, gamePkgName)
            // Both branches set ACTION_VIEW, so every shortcut intent carries an action. A
            // caller-supplied intent is modified in place.
            intent.setAction(Intent.ACTION_VIEW)
            builder.setIntent(intent)
        } else {
            intentForShortcut.setAction(Intent.ACTION_VIEW)
            builder.setIntent(intentForShortcut)
        }

        return builder.build()
    }

    // ---- 快捷方式存在性检查 ----

    /**
     * 构建桌面 ContentProvider URI
     *
     * 自动识别桌面包名（Launcher/Launcher2/Launcher3），
     * 查找对应的 ContentProvider authority。
     *
     * @param context Context
     * @return 桌面 ContentProvider URI 字符串
     */
    private fun buildFavoritesUri(context: Context): String {
        // Lookup order: the generic launcher READ_SETTINGS permission, then "<home
        // package>.permission.READ_SETTINGS", then the fixed launcher3 authority.
        var container = getLauncherAuthority(context)

        if (container == null || container.trim { it <= ' ' } == "") {
            val homePkg = getHomePackage(context)
            val permission = ReflectUtils.concat(homePkg, ".permission.READ_SETTINGS")
            container = findAuthorityByPermission(context, permission)
        }

        if (container.isNullOrEmpty()) {
            container = "com.android.launcher3.settings"
        }

        return ReflectUtils.concat("content://", container, "/favorites?notify=true")
    }

    /**
     * 获取系统桌面 ContentProvider authority
     * @param context Context
     * @return 桌面 ContentProvider authority
     */
    private fun getLauncherAuthority(context: Context): String {
        return findAuthorityByPermission(context, "com.android.launcher.permission.READ_SETTINGS")
    }

    /**
     * 获取系统默认桌面包名
     * @param context Context
     * @return 默认桌面包名
     */
    private fun getHomePackage(context: Context): String {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)

        val info = context.packageManager.resolveActivity(intent, 0)
        if (info == null || info.activityInfo == null) {
            return ""
        }

        // A result in package "android" means no default home is set and the system chooser
        // resolved the intent, so it is treated as unknown.
        return if ("android" == info.activityInfo.packageName) "" else info.activityInfo.packageName
    }

    /**
     * 通过权限查找 ContentProvider authority
     *
     * @param context     Context
     * @param permission 权限字符串
     * @return 匹配的 authority，未找到返回空字符串
     */
    private fun findAuthorityByPermission(context: Context, permission: String): String {
        PluginLogger.debug(logTag, ReflectUtils.concat("getThirdAuthorityFromPermission: permission ", permission))

        if (TextUtils.isEmpty(permission)) {
            return ""
        }

        try {
            // This scans the providers of every installed package. The result depends on which
            // packages are visible to this app.
            val packageInfos = context.packageManager
                    .getInstalledPackages(PackageManager.GET_PROVIDERS)

            for (info in packageInfos) {
                val providers = info.providers ?: continue

                for (providerInfo in providers) {
                    // A match on either the read or the write permission counts. Only authorities
                    // containing ".launcher.settings" or ".launcher2.settings" are returned, and
                    // the first such match wins.
                    if (permission == providerInfo.readPermission || permission == providerInfo.writePermission) {
                        PluginLogger.debug(logTag, "getThirdAuthorityFromPermission: " + providerInfo.authority)

                        if (!TextUtils.isEmpty(providerInfo.authority)
                                && (providerInfo.authority.contains(".launcher.settings")
                                        || providerInfo.authority.contains(".launcher2.settings"))) {
                            return providerInfo.authority
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure is logged and treated as not found, so the method returns "".
            PluginLogger.logThrowable(e)
        }

        return ""
    }

    /**
     * 检查快捷方式是否存在（通过桌面 ContentProvider）
     * @param context 上下文对象
     * @param title  快捷方式标题
     * @return true 表示已存在，false 表示不存在
     */
    private fun queryShortcutExists(context: Context?, title: String?): Boolean {
        // A null context or an empty title is reported as not present.
        if (context == null || TextUtils.isEmpty(title)) {
            return false
        }

        val authority = ""
        var exists = false

        if (TextUtils.isEmpty(authority)) {
            val uriString = buildFavoritesUri(context)

            val contentResolver = context.contentResolver
            PluginLogger.debug(logTag, ReflectUtils.concat("authority: ", uriString))

            if (!TextUtils.isEmpty(uriString)) {
                var cursor: Cursor? = null
                try {
                    // 按标题查询快捷方式
                    cursor = contentResolver.query(Uri.parse(uriString), arrayOf("title", "iconResource"), "title=?", arrayOf(title), null)
                    exists = cursor != null && cursor.count > 0
                } catch (e: Exception) {
                    exists = false
                    PluginLogger.debug("isShortCutExist", PluginLogger.stackTraceString(e))
                } finally {
                    // Closing is guarded separately so that a close failure cannot change the
                    // result.
                    try {
                        if (cursor != null && !cursor.isClosed) {
                            cursor.close()
                        }
                    } catch (e: Exception) {
                        PluginLogger.debug("isShortCutExist", PluginLogger.stackTraceString(e))
                    }
                }
            }
        }
        return exists
    }

    // ---- 公开 API ----

    /**
     * 创建或更新快捷方式
     * @param hostContext Context
     * @param gamePkgName 游戏包名
     * @param bitmap      快捷方式图标
     * @param label       快捷方式标签
     * @param intent      Intent（null 使用默认 AppLaunchActivity）
     * @return 创建结果
     */
    fun createOrUpdateShortcut(hostContext: Context, gamePkgName: String, bitmap: Bitmap, label: String, intent: Intent?): Boolean {
        try {
            val entry = buildShortcut(hostContext, gamePkgName, bitmap, label, intent)

            // 检查快捷方式是否已存在
            if (!isShortcutExist(hostContext, entry.getId(), entry.getShortLabel().toString())) {
                val extras = Bundle()
                extras.putString(EXTRA_ID, entry.getId())
                extras.putString(EXTRA_LABEL, entry.getShortLabel().toString())

                // The callback broadcast is addressed to ShortcutReceiver and carries the ID and
                // label under EXTRA_ID and EXTRA_LABEL.
                val pendingIntent = PendingIntents.createComponentBroadcastSender(
                        hostContext, ACTION_CREATE, ShortcutReceiver::class.java, extras)
                val result = PinShortcutRequester.requestPin(hostContext, entry, pendingIntent)
                PluginLogger.debug(logTag, "createOrUpdateShortcut: 快捷方式添加 " + (if (result) "成功" else "失败"))
                return result
            }

            PluginLogger.debug(logTag, "createOrUpdateShortcut: 已存在快捷方式")
        } catch (t: Throwable) {
            PluginLogger.debug(logTag, ReflectUtils.newBuilder("createOrUpdateShortcut: ").append(PluginLogger.stackTraceString(t)).toString())
        }
        // false covers both an existing shortcut and a failed request.
        return false
    }

    /**
     * 检查快捷方式是否存在（主方法）
     *
     * API 25+ 使用系统的 ShortcutManager，其他版本使用桌面 ContentProvider 查询。
     *
     * @param context 上下文对象
     * @param id      快捷方式 ID
     * @param label   快捷方式标签
     * @return true 表示已存在，false 表示不存在
     */
    fun isShortcutExist(context: Context, id: String, label: String): Boolean {
        // ShortcutManager exists from API 25. Pinned IDs are checked first, then a label query on
        // the launcher provider runs as a fallback for launchers that do not report pins this way.
        if (Build.VERSION.SDK_INT >= 25) {
            val shortcutManager = context.getSystemService(ShortcutManager::class.java)
            if (shortcutManager != null) {
                for (shortcutInfo in shortcutManager.pinnedShortcuts) {
                    if (shortcutInfo.getId() == id) {
                        return true
                    }
                }
                val exists = queryShortcutExists(context, label)
                PluginLogger.debug(logTag, "isShortcutExit: 大于7.1的手机第三方桌面查询方式重试 " + exists)
                return exists
            }
            // If the service is unavailable, the shortcut is reported absent without trying the
            // provider.
            return false
        } else {
            val exists = queryShortcutExists(context, label)
            PluginLogger.debug(logTag, "isShortcutExit: 第三方桌面查询： " + exists)
            return exists
        }
    }

    /**
     * 申请固定快捷方式（主入口）
     *
     * 流程：
     * 1. 检查 vendor 权限状态
     * 2. 无权限 → 跳转权限设置页
     * 3. 有权限 → 创建快捷方式
     *
     * @param gameContext 游戏 Context（用于跳转权限设置页）
     * @param gamePkgName 游戏包名
     * @param bitmap      游戏图标
     * @param label       快捷方式标签
     * @param intent      快捷方式 Intent
     */
    fun requestPinShortcut(gameContext: Context, gamePkgName: String, bitmap: Bitmap, label: String, intent: Intent?) {
        // The shortcut is always built with the host context, so its ID carries the host package.
        // gameContext is used only to open the settings page.
        val hostContext = DefaultAppManager.getInstance().context

        // Status -1 opens settings, and 3 takes a manufacturer-specific path. Any other value
        // creates the shortcut directly.
        when (VendorPermissionChecker.getPermissionStatus(hostContext)) {
            -1 -> {
                // 无权限，跳转权限设置页面
                PluginLogger.debug(logTag, "permissionCheck: 没有权限,需要申请权限")
                PermissionSettingsLauncher(gameContext).openPermissionSettings()
            }
            3 -> {
                // vivo y3 特殊处理
                PluginLogger.debug(logTag, "requestPinShortcut: vivo y3 系统bug")

                if (Build.MANUFACTURER.contains("vivo", ignoreCase = true)) {
                    // For that manufacturer, a stored boolean flag chooses between creating the
                    // shortcut and opening settings. On other manufacturers, status 3 does
                    // nothing.
                    if (hostContext.getSharedPreferences(SHORTCUT_PREF, Context.MODE_PRIVATE)
                            .getBoolean("vivo", false)) {
                        // The ID is rebuilt in the same format as buildShortcut.
                        // createOrUpdateShortcut checks existence again before pinning.
                        if (!isShortcutExist(hostContext, hostContext.packageName + "_" + gamePkgName, label)) {
                            PluginLogger.debug(logTag, "requestPinShortcut: 针对vivo手机权限打开bug问题特殊处理")
                            createOrUpdateShortcut(hostContext, gamePkgName, bitmap, label, intent)
                        }
                    } else {
                        PermissionSettingsLauncher(gameContext).openPermissionSettings()
                    }
                }
            }
            else -> {
                // 有权限，正常创建快捷方式
                PluginLogger.debug(logTag, ReflectUtils.appendAll(ReflectUtils.newBuilder("permissionCheck: "), Build.MANUFACTURER, " 有权限"))
                createOrUpdateShortcut(hostContext, gamePkgName, bitmap, label, intent)
            }
        }
    }
}
