package example

import android.Manifest
import android.app.Activity
import android.app.ActivityThread
import android.app.Application
import android.content.ComponentName
import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.ServiceManager
import android.permission.IPermissionManager
import android.os.Bundle
import android.view.WindowManager
import app.hook.AppConfig
import app.hook.AppLaunchActivity
import app.hook.AppManagerProvider
import app.hook.GameCrashReporter
import app.hook.PackageFilter
import app.hook.PluginHook
import com.example.game.FrameworkQuestions
import com.pm.api.AppManager
import com.pm.api.DefaultAppManager
import com.pm.api.Logger
import com.pm.api.stack.StackCallBack
import com.pm.api.compat.login.OAuthCallback
import com.pm.api.core.AppCallback
import com.pm.api.intercept.Interceptor
import com.pm.api.transfer.TransferCallBack
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.lang.reflect.Method
import kotlin.concurrent.thread

/**
 * Runs the example host under Robolectric and answers the commands of -Dhost.commands, separated
 * by spaces, printing each result; README.md lists them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleHostApp::class)
class ExampleHost {
    @Test
    fun run() = RobolectricDevice.run {
        val manager = DefaultAppManager.INSTANCE
        if (System.getProperty("host.trace") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out
            app.hook.PluginLogger.setConsoleEnabled(true)
        }
        for (command in System.getProperty("host.commands", "games running").split(' ').filter { it.isNotEmpty() }) {
            val input = command.substringAfter('=', "")
            val result: Any? = try {
                when (command.substringBefore('=')) {
                    "games" -> manager.getAllGame()
                    "running" -> manager.getRunningApps()
                    "installed" -> manager.isInstall(input)
                    "install" -> manager.install(input.substringBefore(','), input.substringAfter(','), Bundle()).let { "done" }
                    "info" -> manager.getPackageInfo(input).let { "${it.packageName} ${it.versionName} (${it.versionCode})" }
                    "launcher" -> manager.getLauncherActivityInfo(input)?.name
                    "bits" -> "is64Bit=${manager.is64Bit(input)} installMode=${manager.installMode(input)}"
                    "space" -> manager.space(input)
                    "clear" -> manager.clearAppData(input).let { "done" }
                    "deleteapk" -> manager.deleteApk(input, true)
                    "uninstall" -> manager.uninstall(input).let { "done" }
                    "olddata" -> "has=${manager.hasOldGameData(input)} space=${manager.oldGameDataSpace(listOf(input))}"
                    "crc" -> manager.fileCRC32(File(input))
                    "paths" -> paths(manager, input)
                    "googleframe" -> googleFrame(manager, input)
                    "startprocess" -> RobolectricDevice.onBinderThread { manager.startProcess(input, true) }.let { "done" }
                    "isrunning" -> manager.isAppRunning(input)
                    "start" -> RobolectricDevice.startGame(manager, input).toString()
                    "launch" -> RobolectricDevice.startGame(manager, input) {
                        val app = RuntimeEnvironment.getApplication()
                        Robolectric.buildActivity(AppLaunchActivity::class.java, Intent(app, AppLaunchActivity::class.java).putExtra("extra_id", input)).setup()
                    }.toString()
                    "ask" -> ask(manager, input)
                    "crash" -> crash(manager, input)
                    "provider" -> provider(manager, input)
                    "uploadlog" -> manager.uploadLog(input).let { "done" }
                    "received" -> received(File(input))
                    "startshell" -> RuntimeEnvironment.getApplication().let { app -> manager.startShellApp(app, "com.example.shell"); shadowOf(app).nextStartedActivity }
                    "shortcut" -> shortcut(manager, input)
                    "callbacks" -> callbacks(manager, input)
                    "login" -> login(manager, input)
                    "mode" -> modes(manager)
                    "transfer" -> transfer(input)
                    "zipdata" -> zipData(input)
                    "stoptransfer" -> stopTransfer(input)
                    "prestart" -> RobolectricDevice.onBinderThread { manager.preStartPlugin(input) }.let { "done" }
                    "installing" -> installing(manager, input.substringBefore(','), input.substringAfter(','))
                    "startbyintent" -> RobolectricDevice.startGame(manager, input) {
                        RobolectricDevice.onBinderThread { manager.startByIntent(Intent(Intent.ACTION_MAIN).setPackage(input)) }
                    }.toString()
                    "startintent" -> manager.getStartIntent(input, Bundle())
                    "startintentbyintent" -> manager.getStartIntentByIntent(Intent(Intent.ACTION_MAIN).setPackage(input))
                    "deleteolddata" -> manager.deleteOldGameData(listOf(input)).let { "has=${manager.hasOldGameData(input)}" }
                    "permission" -> manager.permissionCheck(input)
                    "whitelist" -> manager.addWhitePackageName(input).let { "whitelisted=${PackageFilter.isPackageWhitelisted(input)}" }
                    "whiteprefix" -> manager.addWhitePackageNamePrefix(input).let { "whitelisted=${PackageFilter.isPackageWhitelisted("$input.app")}" }
                    "shieldad" -> manager.setShieldAd(input.toBoolean()).let { "done" }
                    "showlog" -> manager.showLog().let { "done" }
                    "logger" -> manager.registerLogger(ConsoleLogger).let { manager.logger.info("a line through the host logger"); "registered" }
                    "exceptionhandler" -> manager.registerExceptionHandler { _, e -> println("exception handler: $e") }.let { "registered" }
                    "handlercallback" -> manager.registerHandlerCallback(input.toInt()) { println("handler callback: $it"); false }.let { "registered" }
                    "stackcallback" -> stackCallback(manager, input)
                    "notifyupgrade" -> notifyUpgrade(manager, input)
                    "preloadgoogleframe" -> RobolectricDevice.onBinderThread { manager.preLoadGoogleFrame() }.let { "done" }
                    "permissionrequest" -> RuntimeEnvironment.getApplication().let { app ->
                        manager.permissionRequest(Robolectric.buildActivity(MainActivity::class.java).setup().get())
                        shadowOf(app).nextStartedActivity
                    }
                    "forcemode" -> forceMode(manager, AppManager.Mode.valueOf(input))
                    "finish" -> manager.finishAllActivity(input).let { "ended ${RobolectricDevice.endFinished()}" }
                    "kill" -> manager.killAppByPkg(input).let { RobolectricDevice.exitWithin(300) }
                    "killbg" -> "${manager.killAllProcessInBg()}, ${RobolectricDevice.exitWithin(300)}"
                    "killall" -> manager.killAllProcess().let { RobolectricDevice.exitWithin(300) }
                    "killcore" -> manager.killCoreManagerProcess().let { RobolectricDevice.exitWithin(300) }
                    else -> "unknown command"
                }
            } catch (e: Exception) {
                if (System.getProperty("host.trace") != null) e.printStackTrace()
                "failed: $e"
            }
            println("$command: $result")
        }
    }

    /**
     * Starts the game unless it is bound already, and has it ask the framework; the device's part
     * of the answers follows: where its files are kept, and the package its notification went
     * to the device under.
     */
    private fun ask(manager: DefaultAppManager, pkg: String): String {
        if (AppConfig.initialApplication == null) RobolectricDevice.startGame(manager, pkg)
        val game = AppConfig.initialApplication!!
        val answers = FrameworkQuestions.ask(game)
        return "$answers basePackage=${game.basePackageName} filesKeptIn=${PluginHook.getInstance().redirectedPath(game.filesDir.path)} notificationPostedAs=${RobolectricDevice.posted.last().first}"
    }

    /**
     * A known harmless crash, then a real one, thrown in threads of the game; the process's thread
     * groups hand them to the crash handlers. What the report server replacement received shows
     * which was reported (`received`).
     */
    private fun crash(manager: DefaultAppManager, pkg: String): String {
        // In a game process the host's Application attaches the crash reporter as in any process
        // but the main one; Robolectric's one process attached it as the main one.
        GameCrashReporter.registerCallbacks(manager)
        if (AppConfig.initialApplication == null) RobolectricDevice.startGame(manager, pkg)
        val crashes = listOf(
            WindowManager.BadTokenException("Unable to add window -- token null is not valid; is your activity running?"),
            IllegalStateException("a real game bug"),
        )
        for (crash in crashes) thread(name = "game") { throw crash }.join()
        return "thrown: " + crashes.joinToString()
    }

    /** The host reads a game's provider at [authority] through a stable and an unstable client: the rows the provider made. */
    private fun provider(manager: DefaultAppManager, authority: String): String {
        val rows = { client: ContentProviderClient? ->
            client!!.use { it.query(Uri.parse("content://$authority/scores"), null, null, null, null)!! }.use { cursor ->
                generateSequence { if (cursor.moveToNext()) (0 until cursor.columnCount).joinToString(" ") { "${cursor.getColumnName(it)}=${cursor.getString(it)}" } else null }.toList()
            }
        }
        return RobolectricDevice.onBinderThread {
            "stable ${rows(manager.acquireContentProviderClient(authority))}, unstable ${rows(manager.acquireUnstableContentProviderClient(authority))}"
        }
    }

    /** What the report server replacement kept in [dir]: each post's page, and a crash report's error. */
    private fun received(dir: File): String {
        // The reports go out on the reporter's own thread.
        Thread.sleep(2000)
        val error = Regex("\"errorMessage\":\"([^\"]*)\"")
        return dir.listFiles().orEmpty().sortedBy { it.name.substringBefore('-').toInt() }.joinToString(prefix = "[", postfix = "]") {
            it.name.substringAfter('-').removeSuffix(".json") + (error.find(it.readText())?.let { m -> " (${m.groupValues[1].trim()})" } ?: "")
        }
    }

    /**
     * The host pins a shortcut for the game under the game's own label and icon (the launcher
     * accepts it), then again under a label of its own, sees it exist, and the launcher's start of
     * the shortcut's intent starts the game.
     */
    private fun shortcut(manager: DefaultAppManager, pkg: String): String {
        val app = RuntimeEnvironment.getApplication()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pinnedShortcut = { app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single { it.id.endsWith(pkg) } }
        manager.createShortcut(screen, pkg, null)
        val own = "own label=${pinnedShortcut().shortLabel} icon=${pinnedShortcut().icon != null}"
        manager.createShortcutWithLabel(screen, "Play the game", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888), pkg, null)
        val pinned = pinnedShortcut()
        // The launcher tells ShortcutReceiver that the shortcut was made.
        val created = shadowOf(app).broadcastIntents.lastOrNull { it.action == "com.m4399.shortcut.create" }?.getStringExtra("extra_label")
        val started = RobolectricDevice.startGame(manager, pkg) { Robolectric.buildActivity(AppLaunchActivity::class.java, pinned.intent).setup() }
        return "$own; permission=${manager.shortCutPermissionCheck()} exists=${manager.isShortcutExit(pkg)} created=$created label=${pinned.shortLabel} intent=${pinned.intent}; started $started"
    }

    /**
     * The host's app callback sees the game start; its interceptor, registered on the package
     * service's getPackageInfo in the game process, sees the game ask for its package.
     */
    private fun callbacks(manager: DefaultAppManager, pkg: String): List<String> {
        val seen = mutableListOf<String>()
        manager.registerAppCallback(object : AppCallback {
            override fun afterApplicationCreate(packageName: String, processName: String, application: Application) {
                seen += "afterApplicationCreate $packageName"
            }

            override fun callActivityOnCreate(activity: Activity) {
                seen += "callActivityOnCreate ${activity.componentName.flattenToShortString()}"
            }
        })
        RobolectricDevice.startGame(manager, pkg)
        manager.registerServiceIH("package", "getPackageInfo", object : Interceptor {
            override fun before(target: Any, method: Method, vararg args: Any?): Any? = null.also { seen += "before getPackageInfo ${args[0]}" }
            override fun after(target: Any, method: Method, result: Any?, vararg args: Any?): Any? = null.also { seen += "after getPackageInfo ${(result as PackageInfo?)?.versionName}" }
        })
        ActivityThread.getPackageManager().getPackageInfo(pkg, 0L, 0)
        return seen
    }

    /**
     * The host's login callback, registered in the game process, is handed the game's login
     * intent and sends it to the host's own login page.
     */
    private fun login(manager: DefaultAppManager, pkg: String): String {
        if (AppConfig.initialApplication == null) RobolectricDevice.startGame(manager, pkg)
        val seen = mutableListOf<String>()
        manager.registerGameLoginCallback(object : OAuthCallback {
            override fun replaceLoginInfo(intent: Intent): ComponentName? {
                seen += "replaceLoginInfo ${intent.getStringExtra("game")}"
                return ComponentName(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            }

            override fun switchUser(intent: Intent): ComponentName? = null
        })
        val login = FrameworkQuestions.logIn(AppConfig.initialApplication!!)
        return "$seen; the login intent went to ${login.component?.flattenToShortString()}"
    }

    /** The host's logger: what reaches it through the host logger (getLogger()) is printed. */
    private object ConsoleLogger : Logger {
        override fun info(msg: String) = println("logger: $msg")
        override fun error(t: Throwable) = println("logger: $t")
    }

    /** The host's stack callback, registered in the game process, is told of a permission the game checks. */
    private fun stackCallback(manager: DefaultAppManager, pkg: String): String {
        if (AppConfig.initialApplication == null) RobolectricDevice.startGame(manager, pkg)
        var told = "nothing"
        manager.registerStackCallBack(object : StackCallBack {
            override fun getCheckPermissionStack(permissionName: String, stack: String) {
                told = "$permissionName (${stack.lines().count { it.isNotBlank() }} frames of the game's)"
            }
        })
        IPermissionManager.Stub.asInterface(ServiceManager.getService("permissionmgr")).checkPermission(pkg, Manifest.permission.CAMERA, null, 0)
        return told
    }

    /**
     * A host's upgrade of the SDK: the downloaded quhe.apk goes where ShellAppManager reads it,
     * then notifyUpgrade; what the shell side recorded in its "QuHe" preferences, and whether a
     * process exited.
     */
    private fun notifyUpgrade(manager: DefaultAppManager, input: String): String {
        val (pkg, code, name, md5) = input.split(',')
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "quhe/$name/quhe.apk").apply { parentFile!!.mkdirs() }.writeText("the downloaded patch $name")
        manager.notifyUpgrade(pkg, code.toInt(), name, md5)
        val exited = RobolectricDevice.exitWithin(300)
        val recorded = app.getSharedPreferences("QuHe", Context.MODE_PRIVATE)
        return "recorded versionCode=${recorded.getInt("versionCode", 0)} version=${recorded.getString("version", null)}; $exited"
    }

    /** A forced mode, then the host attaching again as at its next start: where games would go. */
    private fun forceMode(manager: DefaultAppManager, mode: AppManager.Mode): String {
        val app = RuntimeEnvironment.getApplication()
        manager.setTheForceMode(mode)
        manager.attachBaseContext(app, "example.MainActivity", app.packageName, "com.example.shell", AppManager.Mode.MIX)
        return modes(manager)
    }

    /** Where a 32-bit and a 64-bit game would go (installModePre), or why neither can. */
    private fun modes(manager: DefaultAppManager) =
        "installModePre(32-bit)=${runCatching { manager.installModePre(1, 1) }.getOrElse { it.message }} installModePre(64-bit)=${runCatching { manager.installModePre(2, 2) }.getOrElse { it.message }}"

    /** A transfer's progress: how many steps, from the first value to the last. */
    private class Progress : TransferCallBack {
        val values = mutableListOf<Double>()
        override fun transferProcess(process: Double) {
            values += process
        }
        override fun toString() = if (values.isEmpty()) "no progress" else "progress ${values.size} steps %.2f..%.2f".format(values.first(), values.last())
    }

    /**
     * The two halves of a transfer between host and shell (MIX's transferHostShellGame runs them
     * on the two sides' managers; here both sides are the one manager): the game and its data go
     * out to the staging dir, the game is removed, then it comes back in.
     */
    private fun transfer(pkg: String): String {
        val side = AppManagerProvider.hostManager
        val progress = Progress()
        val size = side.transformWithWritePermission(progress, pkg, 0)
        side.uninstall(pkg)
        val removed = !side.isInstall(pkg)
        side.transformInWithWritePermission(progress, pkg, size, 0)
        return "out $size bytes, removed=$removed, back installed=${side.isInstall(pkg)}, $progress"
    }

    /** The user data zipped with the game, the data cleared, then unzipped. */
    private fun zipData(pkg: String): String {
        val side = AppManagerProvider.hostManager
        val progress = Progress()
        val zip = side.userDateZip(progress, pkg, 0)
        val zipped = File(zip).length()
        side.clearAppData(pkg)
        side.unZipUserData(progress, pkg, 0)
        return "zip $zip ($zipped bytes), unzipped installed=${side.isInstall(pkg)}, $progress"
    }

    /** A transfer told to stop at its first progress. */
    private fun stopTransfer(pkg: String): String {
        val side = AppManagerProvider.hostManager
        return try {
            side.transformWithWritePermission(object : TransferCallBack {
                override fun transferProcess(process: Double) = side.stopTransform(true)
            }, pkg, 0).let { "not stopped" }
        } catch (e: IllegalStateException) {
            "stopped: ${e.message}"
        }
    }

    /** The host registers its installing page; startInstalling opens it for an upgrade of the game. */
    private fun installing(manager: DefaultAppManager, pkg: String, apk: String): String {
        val app = RuntimeEnvironment.getApplication()
        manager.registerInstallingActivity(Intent(app, MainActivity::class.java))
        val started = manager.startInstalling(app, apk, pkg, 2)
        return "$started ${shadowOf(app).nextStartedActivity?.extras}"
    }

    /** Where the generate calls put a game's files; the FD and RandomAccessFile forms open them. */
    private fun paths(manager: DefaultAppManager, pkg: String): String {
        manager.generateApkFD(pkg, 0).close()
        manager.generateObbRandomAccessFile(pkg, "main.1.$pkg.obb", 0).close()
        return listOf(
            "apk=" + manager.generateApkFile(pkg, 0), "zip=" + manager.generateZipFile(pkg, 0),
            "obb=" + manager.generateObbFile(pkg, "main.1.$pkg.obb", 0), "obbPath=" + manager.getAppObbPath(pkg, 0),
            "data=" + manager.generateAppDataPath(pkg), "fixDex=" + manager.generateFixDexFile("1.0"),
            "googleFrameZip=" + manager.generateGoogleFrameZipPath()
        ).joinToString(" ")
    }

    /** Puts the given Google frame archive where the host downloads it, then installs the frame. */
    private fun googleFrame(manager: DefaultAppManager, zip: String): String {
        File(zip).copyTo(File(manager.generateGoogleFrameZipPath()), overwrite = true)
        val installed = try {
            manager.installGoogleFrame().let { "installed" }
        } catch (e: Exception) {
            "install stopped: ${e.message}"
        }
        return "$installed; isGoogleFrameInstalled=${manager.isGoogleFrameInstalled()} games=${manager.getAllGame()}"
    }
}
