/*
 * Unpacks an APK's native .so libraries for one ABI into a target directory. copyApkLib drives the
 * flow: collectAbiSet lists the ABI folders under lib/, and bitness checks reject an APK without
 * libraries for the host's 32- or 64-bit ARM side. selectSoType then picks the folder, and
 * extractLibs copies it, with up to three attempts. Any failure removes the target directory
 * before the error is rethrown.
 */
package app.hook

import android.os.Build
import com.m4399.module_runtime.exception.InstallFailureException
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipFile

object NativeLibCopier {
    val instance: NativeLibCopier
        get() = this

    /**
     * Picks from the device's 64-bit or 32-bit ABI list depending on is64Apk, leaving the match to
     * matchSupportedAbi.
     */
    private fun chooseAbi(abiSet: Set<String>, is64Apk: Boolean): String {
        return if (is64Apk) {
            matchSupportedAbi(abiSet, Build.SUPPORTED_64_BIT_ABIS)
        } else {
            matchSupportedAbi(abiSet, Build.SUPPORTED_32_BIT_ABIS)
        }
    }

    /**
     * The scan runs from the last array element back to the first, so when several supported ABIs
     * are in abiSet the one latest in the array wins; with no match it throws HookStateException.
     */
    private fun matchSupportedAbi(abiSet: Set<String>, supportedAbis: Array<String>): String {
        var i = supportedAbis.size
        while (--i >= 0) {
            if (abiSet.contains(supportedAbis[i])) {
                return supportedAbis[i]
            }
        }
        throw HookStateException(buildString {
            append("abiSet:'")
            append(abiSet.joinToString { "," })
            append("' does not match in supportedAbis:'")
            append(supportedAbis.joinToString { "," })
            append('\'')
        })
    }

    /**
     * Either armeabi or armeabi-v7a counts as 32-bit ARM support, while arm64-v8a is the only ABI
     * checked for 64-bit.
     */
    private fun hasArm32Abi(abiSet: Set<String>): Boolean {
        return abiSet.contains("armeabi") || abiSet.contains("armeabi-v7a")
    }

    private fun hasArm64Abi(abiSet: Set<String>): Boolean {
        return abiSet.contains("arm64-v8a")
    }

    /**
     * A 64-bit host gets arm64-v8a without consulting abiSet, relying on copyApkLib having already
     * checked that the APK has it; a 32-bit host prefers armeabi-v7a over armeabi, and null means
     * neither is present.
     */
    private fun selectSoType(abiSet: Set<String>, isHost64: Boolean): String? {
        return if (isHost64) {
            "arm64-v8a"
        } else if (abiSet.contains("armeabi-v7a")) {
            "armeabi-v7a"
        } else if (abiSet.contains("armeabi")) {
            "armeabi"
        } else null
    }

    fun copyApkLib(
        apkFile: File,
        zipFile: ZipFile,
        sharedLibraryDir: File,
        isHost64: Boolean
    ) {
        RuntimeLogger.info("copyApkLib to $sharedLibraryDir start")
        try {
            val abiSet = collectAbiSet(zipFile)
            RuntimeLogger.info("copyApkLib getApkLibSoFile , abiSet:$abiSet")
            if (abiSet.isEmpty()) {
                RuntimeLogger.warn("copyApkLib lib so null")
                // 游戏没有so。
                return
            }

            val containsArm64Apk = hasArm64Abi(abiSet)
            RuntimeLogger.info("isContainsArm64Apk:$containsArm64Apk, isHost64:$isHost64")
            // Example: abiSet {armeabi-v7a} on a 64-bit host fails here, while {arm64-v8a} on a
            // 32-bit host fails at the next check.
            if (isHost64 && !containsArm64Apk) {
                throw InstallFailureException(
                    apkFile,
                    "${apkFile.name} 当前进程为64位进程不支持运行仅32位游戏, isHost64:$isHost64, abiSet:$abiSet, containsArm64:$containsArm64Apk"
                )
            }
            val containsArm32Apk = hasArm32Abi(abiSet)
            RuntimeLogger.info("isContainsArm64Apk:$containsArm32Apk")
            if (!isHost64 && !containsArm32Apk) {
                throw InstallFailureException(
                    apkFile,
                    "${apkFile.name} 当前进程为32位进程不支持运行仅64位游戏, isHost64:$isHost64, abiSet:$abiSet, containsArm32:$containsArm32Apk"
                )
            }
            val selectSoType = selectSoType(abiSet, isHost64)
            if (selectSoType == null) {
                throw InstallFailureException(
                    apkFile,
                    "selectSoType error: isHost64:$isHost64, abiSet:$abiSet"
                )
            }
            RuntimeLogger.info("selectSoType: $selectSoType")

            // Each attempt calls extractLibs, which wipes the directory first, so a retry never
            // sees a partial earlier copy; success returns at once, and after three failures the
            // last error is rethrown.
            val retryTimes = AtomicInteger(3)
            var lastThrowable: Throwable? = null
            for (i in 0 until retryTimes.get()) {
                try {
                    extractLibs(zipFile, sharedLibraryDir, selectSoType)
                    return
                } catch (throwable: Throwable) {
                    lastThrowable = throwable
                    RuntimeLogger.logThrowable(throwable)
                }
            }
            throw lastThrowable ?: NullPointerException()
        } catch (throwable: Throwable) {
            // Every failure above ends up here, including the install-failure checks, so the
            // directory is removed before the error propagates.
            RuntimeLogger.error("copyApkLib error ", throwable)
            sharedLibraryDir.deleteRecursively()
            throw throwable
        }
    }

    fun extractLibs(zipFile: ZipFile, sharedLibraryDir: File, abi: String) {
        var apkSize = 0
        // Starting from an empty directory keeps the final file count free of leftovers from an
        // earlier run or attempt.
        sharedLibraryDir.deleteRecursively()
        if (!sharedLibraryDir.exists()) {
            sharedLibraryDir.mkdirs()
        }
        val entries = zipFile.entries()
        var s = ""
        while (entries.hasMoreElements()) {
            val element = entries.nextElement()
            val name = element.name
            // Skips names containing ../, directories, non-.so files and anything outside
            // lib/<abi>/; deeper paths under the ABI folder are kept and flattened to their last
            // segment.
            if (name.contains("../") || ((name.startsWith("lib/$abi/")).not()) || element.isDirectory || name.endsWith(
                    ".so"
                ).not()
            ) {
                continue
            }
            apkSize++
            val fileName = name.substring(name.lastIndexOf("/") + 1)
            // Written to a temporary file first and renamed once fully copied
            val dstSoFile = File(sharedLibraryDir, "$fileName.tmp")
            try {
                zipFile.getInputStream(element).use { inputStream ->
                    FileOutputStream(dstSoFile).use {
                        inputStream.copyTo(it)
                    }
                }
            } catch (e: Exception) {
                s += "文件解压失败, $element $e\n"
                RuntimeLogger.warnWithTag("jdoe_copyZip_fail", "文件解压失败, $element 文件不支持解压")
                throw RuntimeException(s, e)
            }
            dstSoFile.renameTo(File(sharedLibraryDir, fileName))
            RuntimeLogger.infoWithTag("jdoe_copyZip_success", "$element 文件解压成功")
            s += "$element 文件解压成功\n"
        }
        RuntimeLogger.warnWithTag("jdoe_copyZip", "文件内解压so数量：" + sharedLibraryDir.list()?.size)
        // Two entries in different subfolders with the same file name overwrite each other, which
        // leaves fewer files than apkSize and raises this error.
        if (sharedLibraryDir.list()?.size != apkSize) {
            throw RuntimeException(
                "游戏复制so缺失错误 realSize:${sharedLibraryDir.list()?.size}, realSizeapkSize:$apkSize"
            )
        }
    }


    /**
     * The ABI is the path between the first and last slash of each lib/ .so entry:
     * lib/arm64-v8a/libx.so yields arm64-v8a, and lib/a/b/libx.so yields a/b.
     */
    fun collectAbiSet(zipFile: ZipFile): Set<String> {
        val entries = zipFile.entries()
        val abiSet = HashSet<String>()
        while (entries.hasMoreElements()) {
            val element = entries.nextElement()
            val name = element.name
            if (name.contains("../")) continue
            if (name.startsWith("lib/").not() || element.isDirectory || name.endsWith(".so")
                    .not()
            ) {
                continue
            }
            // A .so placed directly under lib/ has a single slash and no ABI folder, so it adds
            // nothing to the set.
            if (name.indexOf("/") == name.lastIndexOf("/")) continue
            val abi = name.substring(name.indexOf("/") + 1, name.lastIndexOf("/"))
            abiSet.add(abi)
        }
        return abiSet
    }
}
