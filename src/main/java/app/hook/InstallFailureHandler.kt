/*
 * Classifies install failures for crash reporting. It accepts only InstallFailureException and
 * records the APK's package name on GameCrashReporter. For an invalid APK that still exists on
 * disk, it reparses the file to get a fuller parser error. It then tags the report with the first
 * FailureCause whose marker text appears in the stack or in that parser detail. Some FailureCause
 * entries override getDetail or toString to add disk usage or foreground state to the report.
 */
package app.hook

import android.content.pm.PackageParser
import android.os.Build
import android.util.ArraySet
import com.m4399.module_runtime.exception.InstallFailureException
import java.io.File

class InstallFailureHandler : ExceptionHandler {

    override fun matches(t: Throwable?, stack: String): Boolean {
        return t is InstallFailureException
    }

    /**
     * Starts from fixed defaults and may then overwrite error, extraInfo and reportName. For
     * example, a stack containing "No space left on device" sets causeType to NoSpace, puts the df
     * output in extraInfo and sets reportName to "InstallFailureException NoSpace".
     */
    override fun handle(t: Throwable?, stack: String): UploadResult {
        val ret = UploadResult(
            5,
            t,
            3,
            "",
            "InstallFailureException",
        )
        // The unchecked cast requires that handle is only called after matches returned true for
        // the same throwable.
        val exp = t as InstallFailureException
        val apk = exp.apkFile
        // Sets the reporter's package name before any classification happens.
        reportApkPackage(exp)
        val apkDetail: String
        // The reparsed throwable replaces the report's error, so the report carries the parser's
        // own cause instead of the generic install failure.
        if (stack.contains("invalid apk file") && apk.exists()) {
            val e = reparseApkDetail(apk)
            apkDetail = FormatUtils.toStackTraceString(e)
            PluginLogger.info("Reparse apk for detail message: \n $apkDetail")
            ret.error = e
        } else {
            apkDetail = ""
        }
        // Declaration order decides ties, because the first matching entry wins. If nothing
        // matches, causeType and extraInfo keep their earlier values. getDetail only runs on a
        // match, so the df commands run only for NoSpace.
        for (causeType in FailureCause.values()) {
            if (stack.contains(causeType.getFlag()) || apkDetail.contains(causeType.getFlag())) {
                exp.causeType = causeType
                ret.extraInfo = causeType.getDetail()
                // The template uses toString, so RemoteDead is reported as RemoteDeadBackground or
                // RemoteDeadForeground.
                ret.reportName = "InstallFailureException $causeType"
                break
            }
        }
        return ret
    }

    @Suppress("DEPRECATION")
    fun reparseApkDetail(apk: File): Throwable {
        PluginLogger.verbose("Start to parse detail failure message")
        val androidVersion = VersionCheck
        try {
            val systemSDK = Build.VERSION.SDK_INT
            if (systemSDK < 29 || systemSDK == 29 && androidVersion.previewSdk <= 0 || systemSDK >= 33) {
                // PackageParser is used below Android R and from Android 13 on
                val packageParser = PackageParserRef.newInstance()
                val packageParserWrapper: PackageParserRef = PackageParserRef.wrap(packageParser)
                // The parse, apply and package-info steps each run only so that a broken APK fails
                // inside one of them; their results are otherwise discarded.
                val reflectedPkg = packageParserWrapper.parseMonolithicPackage(apk, 0)
                val wrappedParser: PackageParser = packageParserWrapper.target as PackageParser
                PackageParserHelper.applyParsedPackage(wrappedParser, reflectedPkg as PackageParser.Package, 0)
                // The branches differ only in the set type passed: HashSet on 21 and 33, ArraySet
                // on 22, and an empty set on every other SDK.
                when (systemSDK) {
                    21 -> {
                        PackageParserInfoRef.generatePackageInfo(
                            reflectedPkg,
                            null,
                            0,
                            0,
                            0,
                            HashSet<String>(),
                            PackageUserStateWrapper.getDefault(),
                        )
                    }
                    22 -> {
                        PackageParserInfoRef.generatePackageInfo(
                            reflectedPkg,
                            null,
                            0,
                            0,
                            0,
                            ArraySet<String>(),
                            PackageUserStateWrapper.getDefault(),
                        )
                    }
                    33 -> {
                        PackageParserInfoRef.generatePackageInfo(
                            reflectedPkg,
                            null,
                            0,
                            0,
                            0,
                            HashSet<String>(),
                            PackageUserStateWrapper.getDefault(),
                        )
                    }
                    else -> {
                        PackageParserInfoRef.generatePackageInfo(
                            reflectedPkg,
                            null,
                            0,
                            0,
                            0,
                            emptySet<String>(),
                            PackageUserStateWrapper.getDefault(),
                        )
                    }
                }
                // Reached only when no step threw, so there is no parser detail to return.
                return HookStateException("Unknown parser error message")
            } else {
                // The permission manager is found by class name at runtime. A null service fails
                // the non-null assertion, and the catch below turns that into the returned
                // exception.
                val parseResult = if (systemSDK >= 31) {
                    // From Android 12 on the split permissions of PermissionManager are passed along
                    val context = AppRuntime.instance.context
                    val permissionManagerClass = Class.forName("android.permission.PermissionManager")
                    val permissionManager =
                        PermissionManagerWrapper.wrap(context.getSystemService(permissionManagerClass)!!)
                    ParsingPackageUtilsWrapper.parseDefault(
                        ParseResultWrapper.createForParsingWithoutCompat().reset(),
                        apk, 0, permissionManager.splitPermissions, true,
                    )
                } else {
                    ParsingPackageUtilsWrapper.parseDefault(
                        ParseResultWrapper.createForParsingWithoutCompat().reset(),
                        apk, 0, true,
                    )
                }
                PluginLogger.trace(
                    "parse result \n" +
                            " result: ${parseResult.result}\n" +
                            " errorMessage: ${parseResult.errorMessage}" +
                            " \n exception: ${parseResult.exception?.let {
                                FormatUtils.toStackTraceString(
                                    it
                                )
                            }}",
                )
                // Prefers the result's exception, wrapped with its root message. Failing that it
                // uses errorMessage, and failing both it uses the result's string form.
                return parseResult.exception?.let {
                    HookStateException(rootMessage(it), it)
                } ?: HookStateException(
                    parseResult.errorMessage ?: "${parseResult.result}",
                )
            }
        } catch (e: Throwable) {
            // Wraps any throwable from the parsing calls, so callers always receive an exception.
            return HookStateException(rootMessage(e), e)
        }
    }

    /**
     * Tries the package manager first and falls back to guessing from the file path, so a name is
     * set even when the archive cannot be read.
     */
    private fun reportApkPackage(exp: InstallFailureException) {
        val apk = exp.apkFile
        val path = apk.absolutePath
        val packageArchiveInfo =
            AppRuntime.instance.context.packageManager.getPackageArchiveInfo(path, 0)
        if (packageArchiveInfo != null) {
            GameCrashReporter.packageName = packageArchiveInfo.packageName
        } else {
            // For example, /games/com.foo.bar/base.apk yields "com.foo.bar", the nearest ancestor
            // directory whose name contains a dot. If no ancestor qualifies, the package name is
            // left unset.
            if (path.contains("base.apk")) {
                // 资源 apk，查找所在目录名作为 packageName
                var parent: File? = apk.parentFile
                while (parent != null) {
                    if (parent.name.contains(".")) {
                        GameCrashReporter.packageName = parent.name
                        break
                    }
                    parent = parent.parentFile
                }
            } else {
                // 常规 apk，直接根据 apk 名获取
                GameCrashReporter.packageName =
                    apk.name.replace(".apk", "")
                GameCrashReporter.setGameName(GameCrashReporter.packageName)
            }
        }
    }

    /**
     * Each message is a substring searched for in the failure text, and getFlag exposes it for
     * that match.
     */
    enum class FailureCause(private val message: String) {
        NoSuchFile("No such file or directory"),
        NoSpace("No space left on device") {
            // Closes stdin so the command never waits on input, then reads stdout to the end. The
            // finally block closes stderr without reading it, destroys the process and waits for
            // it to exit.
            private fun runCommand(command: String): String {
                val process = Runtime.getRuntime().exec(command)
                try {
                    process.outputStream.close()
                    return process.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    process.errorStream.close()
                    process.destroy()
                    process.waitFor()
                }
            }

            // Produces "df -h\n" plus its output, followed by "df -i\n" plus its output.
            override fun getDetail(): String {
                // Linux command 'df -h' lists the total, used, and available disk space, along with the percentage of disk used
                val sb = StringBuilder()
                sb.append("df -h\n")
                sb.append(
                    runCommand("df -h"),
                )
                // Also add 'df -i' command
                sb.append("df -i\n")
                sb.append(
                    runCommand("df -i"),
                )
                return sb.toString()
            }
        },
        ShellNotInstall("壳App没有安装"),
        NoSigning("No APK Signing"),
        RequiredArscStored("requires the resources.arsc of installed APKs to be stored"),
        NoCertificate("no certificates"),
        InvalidTargetSdkVersion("不支持targetSdkVersion小于"),
        VersionDowngrade("INSTALL_FAILED_VERSION_DOWNGRADE"),
        RemoteDead("android.os.DeadObjectException") {
            // Reads AppMonitor.isBackground each time it is called, so the name reflects the app
            // state at the moment the report is built.
            override fun toString(): String {
                return if (AppMonitor.isBackground) "RemoteDeadBackground" else "RemoteDeadForeground"
            }
        },
        ErrorRecommendABI(message = "不支持运行仅"),
        ErrorMinSdkVersion("Requires newer sdk version"),
        ActivityNotExported("requires that an explicit value for android:exported"),
        AndroidManifestNotFound("java.io.FileNotFoundException: AndroidManifest.xml"),
        NotAllowToStartActivity("Not allowed to start activity"),
        ManifestAndroidNameAttribute("requires an android:name attribute"),
        ManifestBadClassName("): Bad class name"),
        FileLengthZero("File length zero"),
        Unknown("Unknown Type"),
        UnsupportedEmulator("不支持模拟器"),
        ;

        fun getFlag(): String {
            return message
        }

        open fun getDetail(): String {
            return ""
        }
    }

}
