/*
 * Rewrites a Notification posted from plugin code so the host process can display it.
 * fixNotification gathers the four RemoteViews slots and asks hasForeignPackage whether any view,
 * icon or ApplicationInfo in extras belongs to something other than the host. If so, and a view
 * uses a layout id found in layoutIdNames, fixNotificationIcons rewrites the icons and each view's
 * actions through fixRemoteViewActions. Otherwise fixApplicationInfo points each view's
 * ApplicationInfo at the host, with the plugin's base APK as public source. layoutIdNames is
 * filled once in the init block, and the notification is changed in place and returned.
 */
package app.hook

import android.app.Notification
import android.content.pm.ApplicationInfo
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import com.m4399.module_runtime.server.pm.IPackageManager
import java.lang.reflect.Modifier

object NotificationFixer {
    /**
     * Maps layout resource id to field name. It stays empty, or partly filled, if reflection fails
     * in init.
     */
    private var layoutIdNames: HashMap<Int, String>
    /**
     * Resolved on first use, which happens only when a small or large icon is checked.
     */
    private val packageManager: IPackageManager by lazy { RemoteServiceProxies.packageManager }
    /**
     * True as soon as one non-null view's layoutId is a key of layoutIdNames; a list of only nulls
     * gives false.
     */
    private fun hasKnownLayout(views: ArrayList<RemoteViews?>): Boolean {
        views.forEach {
            if (it != null && layoutIdNames.containsKey(it.layoutId)) {
                return true
            }
        }
        return false
    }

    init {
        val layouts = HashMap<Int, String>()
        try {
            // Only public static final fields of R_Method.layout.TYPE are read. If getInt throws,
            // the catch logs it and the forEach stops, keeping the entries collected so far.
            R_Method.layout.TYPE.declaredFields.forEach {
                if (Modifier.isPublic(it.modifiers) && Modifier.isStatic(it.modifiers) && Modifier.isFinal(it.modifiers)) {
                    layouts.put(it.getInt(null), it.name)
                }
            }

        } catch (e: Exception) {
            PluginLogger.logError(e)
        }
        layoutIdNames = layouts
    }

    /**
     * Absolute path of the given package's base APK, taken from PluginStorage.
     */
    private fun getResFilePath(packageName: String): String {
        return PluginStorage.getBaseApkFile(packageName).absolutePath
    }

    /**
     * Returns at the first hit. It checks, in order, a view whose package differs from the host,
     * then small and large icons whose mString1 the package manager reports as a plugin package,
     * then the first ApplicationInfo in extras. The icon checks run only above SDK 22, or at 22
     * with a preview SDK.
     */
    private fun hasForeignPackage(
        notification: Notification, views: ArrayList<RemoteViews?>
    ): Boolean {
        views.forEach {
            if (it != null && it.`package` != AppRuntime.hostContext.packageName) {
                return true
            }
        }

        val sdk = Build.VERSION.SDK_INT
        if (sdk > 22 || sdk == 22 && VersionCheck.previewSdkInt() > 0) {
            notification.smallIcon?.run {
                try {
                    // A failed reflective read or cast, such as a null mString1, is logged and the
                    // next check runs.
                    val packageName = getFieldValue(this, "mString1") as String
                    if (packageManager.isPluginPackage(packageName)) {
                        return true
                    }
                } catch (e: Exception) {
                    PluginLogger.logError(e)
                }

            }


            notification.getLargeIcon()?.run {
                try {
                    val packageName = getFieldValue(this, "mString1") as String

                    if (packageManager.isPluginPackage(packageName)) {
                        return true
                    }
                } catch (e: Exception) {
                    PluginLogger.logError(e)
                }

            }
        }
        try {
            val extras = getFieldValue(notification, "extras") as Bundle
            // Only the first ApplicationInfo value decides the result, and later keys are not
            // examined. If none is found, the result is false.
            for (key in extras.keySet()) {
                val value = extras.get(key)
                if (value is ApplicationInfo) {
                    return AppRuntime.hostContext.packageName != value.packageName
                }
            }
        } catch (e: Exception) {
            PluginLogger.logError(e)
        }

        return false
    }

    /**
     * A view counts as custom only when its layout id is among layoutIdNames.
     */
    private fun hasCustomRemoteViews(views: ArrayList<RemoteViews?>): Boolean {
        return hasKnownLayout(views)
    }

    /**
     * Mutates each view's existing mApplication object in place. Here path is a package name, and
     * it is passed to getResFilePath.
     */
    private fun fixApplicationInfo(views: ArrayList<RemoteViews?>, path: String) {
        views.forEach {
            if (it != null) {
                val info = getFieldValue(it, "mApplication") as ApplicationInfo
                info.apply {
                    val app = AppRuntime.hostContext.applicationInfo
                    packageName = app.packageName
                    sourceDir = app.sourceDir
                    dataDir = app.dataDir
                    publicSourceDir = getResFilePath(path)
                }
            }
        }
    }

    // Rewrites actions that point at plugin resources so the host can render the views
    private fun fixRemoteViewActions(remoteViews: RemoteViews) {
        // Actions are rewritten only for views from another package whose layout id is in
        // layoutIdNames.
        if (remoteViews.`package` != AppRuntime.hostContext.packageName) {
            if (layoutIdNames.containsKey(remoteViews.layoutId)) {
                @Suppress("UNCHECKED_CAST")
                (getFieldValue(remoteViews, "mActions") as java.util.ArrayList<Any?>?)?.run {
                    if (isEmpty()) {
                        return@run
                    }
                    // Iterates a snapshot from toList(), so remove() on the live mActions list
                    // does not disturb the loop.
                    for (it in toList()) {
                        if (it == null) continue
                        if (ActionChecker.isReflectionAction(it)) {
                            val mMethodName = getFieldValue(it, "methodName")
                            when (mMethodName) {

                                "setImageResource" -> {
                                    // The resource id is resolved against GameRuntime.gameContext's
                                    // resources into a bitmap. The action then carries that bitmap
                                    // through setImageBitmap.
                                    setFieldValue(it, "methodName", "setImageBitmap")
                                    PluginLogger.logWithTag("dev_test", "repalce")
                                    val context = GameRuntime.gameContext

                                    // The drawable id in value is decoded into a bitmap. The type
                                    // becomes the action class's static BITMAP value when present,
                                    // and value becomes the bitmap.
                                    BitmapFactory.decodeResource(
                                        context.resources,
                                        (getFieldValue(it, "value") as Int)
                                    ).run {
                                        getStaticFieldValue(
                                            it.javaClass, "BITMAP"
                                        )?.let { it1 ->
                                            setFieldValue(it, "type", it1)
                                        }
                                        setFieldValue(it, "value", this)
                                    }

                                }

                                "setText" -> {
                                    // Only actions whose type field is 4 are converted. The
                                    // resource id becomes the string resolved from
                                    // GameRuntime.gameContext.
                                    if ((getFieldValue(it, "type") as Int) == 4) {
                                        // The int id in value is replaced by the resolved string.
                                        setFieldValue(it, "type", 9)
                                        GameRuntime.gameContext.resources.getString(
                                            (getFieldValue(it, "value") as Int)
                                        ).let { text -> setFieldValue(it, "value", text) }
                                    }
                                }

                                "setLabelFor" -> {
                                    // Removed outright, as are setBackgroundResource actions and
                                    // any TextViewDrawableAction.
                                    remove(it)
                                }

                                "setImageURI" -> {
                                    val uri = getFieldValue(it, "value") as Uri
                                    // A null scheme skips to the next action via continue. A
                                    // scheme starting with http, which includes https, drops the
                                    // action; others such as content stay.
                                    if (uri.scheme?.startsWith("http") ?: continue) {
                                        remove(it)
                                    }
                                }

                                "setBackgroundResource" -> {
                                    remove(it)
                                }
                            }
                        } else {
                            // Non-reflection actions are matched only by simple class name.
                            if (it.javaClass.simpleName.contains("TextViewDrawableAction")) {
                                remove(it)
                            }
                        }
                    }

                }
            }
        }
        // Runs for every view passed in, whether or not its actions were rewritten.
        setFieldValue(remoteViews, "mApplication", AppRuntime.hostContext.applicationInfo)
    }

    /**
     * Sets the legacy icon to the host app icon. Small and large icons are then recreated as
     * bitmap Icons loaded through GameRuntime.gameContext.
     */
    private fun fixNotificationIcons(
        notification: Notification, views: ArrayList<RemoteViews?>
    ): Notification {
        notification.icon = AppRuntime.hostContext.applicationInfo.icon
        // Each non-null view's actions are fixed before any icon is replaced.
        views.forEach {
            if (it != null) {
                fixRemoteViewActions(it)
            }
        }
        val sdk = Build.VERSION.SDK_INT
        if (sdk > 22 || sdk == 22 && VersionCheck.previewSdkInt() > 0) {
            notification.smallIcon?.run {
                val drawable = this.loadDrawable(GameRuntime.gameContext)
                val icon = Icon.createWithBitmap(BitmapConverter.instance.toBitmap(drawable))
                // Written by reflection into the mSmallIcon field, so later reads of smallIcon
                // return the bitmap Icon.
                setFieldValue(
                    notification, "mSmallIcon", icon
                )
            }


            notification.getLargeIcon()?.run {
                val drawable = this.loadDrawable(GameRuntime.gameContext)
                val icon = Icon.createWithBitmap(BitmapConverter.instance.toBitmap(drawable))
                setFieldValue(
                    notification, "mLargeIcon", icon
                )
            }
        }
        return notification
    }

    /**
     * Null in gives null out. Otherwise the same instance is returned whether or not it was
     * changed.
     */
    fun fixNotification(notification: Notification?): Notification? {
        return if (notification == null) {
            null
        } else {
            // Slots may be null, and every helper skips null entries.
            val views = ArrayList<RemoteViews?>().apply {
                this.add(notification.contentView)
                this.add(notification.tickerView)
                this.add(notification.bigContentView)
                this.add(notification.headsUpContentView)
            }
            if (hasForeignPackage(notification, views)) {

                // Custom layouts return early through fixNotificationIcons. Otherwise only
                // ApplicationInfo is rewritten and icons stay as they are.
                if (hasCustomRemoteViews(views)) {
                    return fixNotificationIcons(notification, views)
                } else {
                    // GameRuntime.getPackageName() supplies the package whose base APK becomes
                    // publicSourceDir.
                    val path = GameRuntime.getPackageName()
                    fixApplicationInfo(views, path)
                }

            }
            notification
        }
    }
}
