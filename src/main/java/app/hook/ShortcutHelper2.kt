package app.hook

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.net.Uri
import com.pm.api.DefaultAppManager

/**
 * The shortcut that ShortcutHelper builds. From API 26 the launcher pins it as the framework's
 * ShortcutInfo, which older devices lack; before that it goes in the launcher's install broadcast.
 */
class HookEntry private constructor(
    private val context: Context,
    private val id: String,
    private val shortLabel: CharSequence,
    val icon: Bitmap,
    val intent: Intent
) {
    fun getId(): String = id

    fun getShortLabel(): CharSequence = shortLabel

    fun toShortcutInfo(): ShortcutInfo = ShortcutInfo.Builder(context, id).setShortLabel(shortLabel)
        .setIcon(Icon.createWithBitmap(icon)).setIntent(intent).build()

    class Builder(private val context: Context, private val id: String) {
        private var shortLabel: CharSequence = ""
        private var icon: Bitmap? = null
        private var intent: Intent? = null

        fun setShortLabel(shortLabel: CharSequence) = apply { this.shortLabel = shortLabel }
        fun setIcon(icon: Bitmap) = apply { this.icon = icon }
        fun setIntent(intent: Intent) = apply { this.intent = intent }
        fun build() = HookEntry(context, id, shortLabel, icon!!, intent!!)
    }
}

object ShortcutIcons {
    fun fromBitmap(bitmap: Bitmap): Bitmap = bitmap
}

object PendingIntents {
    /** An IntentSender that broadcasts [action] with [extras] to the receiver class of this app. */
    fun createComponentBroadcastSender(context: Context, action: String, receiver: Class<*>, extras: Bundle): IntentSender {
        val intent = Intent(action).setClass(context, receiver).putExtras(extras)
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE).intentSender
    }
}

object PinShortcutRequester {
    /** Asks the launcher to pin the shortcut; false where the launcher cannot pin. */
    fun requestPin(context: Context, info: HookEntry, callback: IntentSender): Boolean {
        if (Build.VERSION.SDK_INT < 26) {
            // Launchers before API 26 take a shortcut through their install broadcast.
            context.sendBroadcast(
                Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                    .putExtra(Intent.EXTRA_SHORTCUT_INTENT, info.intent)
                    .putExtra(Intent.EXTRA_SHORTCUT_NAME, info.getShortLabel().toString())
                    .putExtra(Intent.EXTRA_SHORTCUT_ICON, info.icon)
            )
            return true
        }
        val manager = context.getSystemService(ShortcutManager::class.java) ?: return false
        return manager.isRequestPinShortcutSupported && manager.requestPinShortcut(info.toShortcutInfo(), callback)
    }
}

object VendorPermissionChecker {
    /** -1 when the launcher cannot pin shortcuts for this app, 0 when it can. */
    fun getPermissionStatus(context: Context): Int {
        // Before API 26 the install broadcast needs no pinning support.
        if (Build.VERSION.SDK_INT < 26) return 0
        val manager = context.getSystemService(ShortcutManager::class.java)
        return if (manager != null && manager.isRequestPinShortcutSupported) 0 else -1
    }
}

/** Opens this app's page in the system settings, where the shortcut permission is granted. */
class PermissionSettingsLauncher(private val context: Context) {
    fun openPermissionSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

/** The host's shortcut calls: a game's shortcut under its own label and icon, or given ones. */
object ShortcutHelper2 {
    private val hostContext: Context get() = DefaultAppManager.getInstance().context

    fun createShortcut(activityContext: Context, gamePkgName: String, intent: Intent?) {
        val appInfo = PluginPackageManager2.getApplicationInfo(gamePkgName, 0L, 0)
            ?: throw IllegalArgumentException("game $gamePkgName never installed")
        val resources = PluginPackageManager2.getPluginResources(gamePkgName)
        val label = resources?.let { appInfo.nonLocalizedLabel ?: it.getText(appInfo.labelRes) }?.toString() ?: gamePkgName
        val drawable = resources?.getDrawable(appInfo.icon, null) ?: appInfo.loadIcon(activityContext.packageManager)
        createShortcutWithBitmap(activityContext, label, BitmapConverter.instance.toBitmap(drawable), gamePkgName, intent)
    }

    fun createShortcutWithBitmap(activityContext: Context, label: String, bitmap: Bitmap, gamePkgName: String, intent: Intent?) {
        ShortcutHelper.requestPinShortcut(activityContext, gamePkgName, bitmap, label, intent)
    }

    fun hasShortcut(gamePkgName: String): Boolean {
        val id = hostContext.packageName + "_" + gamePkgName
        if (Build.VERSION.SDK_INT < 25) return false
        return hostContext.getSystemService(ShortcutManager::class.java)?.pinnedShortcuts?.any { it.id == id } == true
    }

    fun requestPinShortcut(activityContext: Context) {
        PermissionSettingsLauncher(activityContext).openPermissionSettings()
    }

    fun getShortcutStatus(): Int = VendorPermissionChecker.getPermissionStatus(hostContext)
}
