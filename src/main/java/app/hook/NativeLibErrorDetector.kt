/*
 * Recognises native-library load failures and builds a diagnostic report for them. handle() wraps
 * the error in an ErrorResult whose text comes from collectDebugInfo(). That report walks the game
 * class loader's native library directories and, when a directory is empty, re-extracts libraries
 * from the base APK. It also lists each file with its MD5.
 */
package app.hook

import java.io.File
import java.util.zip.ZipFile

class NativeLibErrorDetector : ExceptionHandler {
  override fun matches(error: Throwable?, message: String): Boolean {
    return error is UnsatisfiedLinkError || message.contains("Unable to find native library") || message.contains("Unable to load native library") || message.contains("MissingLibraryException") || message.contains("No implementation found")
  }

  override fun handle(error: Throwable?, message: String): ErrorResult {
    return ErrorResult(9, error, -1, collectDebugInfo(message))
  }

  private fun collectDebugInfo(str: String): String {
    val sb = StringBuilder()
    sb.append("Game ClassLoader: ").append(GameRuntime.classLoader).append(" \n")
    val classLoader: Any? = GameRuntime.classLoader
    // Reads the loader's pathList, then its nativeLibraryDirectories, by reflection. The value may
    // be an array or a List, and the two cases are handled separately below.
    var nativeLibraryDirs = if (classLoader != null) ReflectUtils.getFieldValue(classLoader, "pathList")?.let { ReflectUtils.getFieldValue(it, "nativeLibraryDirectories") } else null
    // If the class loader, its pathList or nativeLibraryDirectories is missing, no directories
    // are listed and partial info is returned.
    nativeLibraryDirs = nativeLibraryDirs ?: emptyList<File>()
    if (nativeLibraryDirs.javaClass.isArray) {
      // Array entries are reported without the isDirectory check that List entries get.
      for (dir in nativeLibraryDirs as Array<File>) {
        appendDirInfo(sb, dir)
      }
    } else if (nativeLibraryDirs is List<*>) {
      for (next in nativeLibraryDirs as List<*>) {
        val dir = next as File
        if (dir.isDirectory) {
          appendDirInfo(sb, dir)
        }
      }
    }
    val nativeLibDir = parseNativeLibDirs(str)
    // The directory named in the error text is also reported, unless its path already appears in
    // the report.
    if (!sb.contains(nativeLibDir)) {
      appendDirInfo(sb, File(nativeLibDir))
    }
    return sb.toString()
  }

  private fun appendDirInfo(sb: StringBuilder, file: File) {
    // Paths under /system add no lines and never trigger a re-copy.
    if (file.absolutePath.startsWith("/system")) {
      return
    }
    sb.append(file.absolutePath)
    sb.append("\n")
    sb.append("目录文件数量:").append(StringBuilder().append(file.listFiles()?.size).append('\n').toString())
    val files = file.listFiles()
    // Empty library directory: copy the native libraries out of the APK again
    if (files == null || files.size == 0) {
      // The copy always targets the install lib directory of GameRuntime.packageName, whatever
      // directory is being reported, so building the report can change files on disk.
      val packageName = GameRuntime.packageName
      val apkFile = PluginStorage.getBaseApkFile(packageName)
      ZipFile(apkFile).use { NativeLibCopier.instance.copyApkLib(apkFile, it, PluginStorage.getInstallLibDir(packageName), AppForeground.is64Bit()) }
      sb.append("重新复制文件：").append(StringBuilder().append(file.listFiles()?.size).append('\n').toString())
    }
    val children = file.listFiles()
    if (children != null) {
      for (child in children) {
        sb.append(child.name + ":\t").append(DeviceUtils.getInstance().getFileMd5(child)).append("\t大小(B): ").append(child.space()).append("\n")
      }
    }
  }

  // Extracts the first entry of "nativeLibraryDirectories=[...]" from the stack text
  fun parseNativeLibDirs(str: String): String {
    // Adds 26, the length of the marker, so the index points past the '['. When the marker is
    // absent, -1 + 26 = 25 fails the check below. Example:
    // "nativeLibraryDirectories=[/data/app/a/lib/arm, /system/lib]" yields "/data/app/a/lib/arm".
    val indexOf = str.indexOf("nativeLibraryDirectories=[") + 26
    if (indexOf <= 26 || str.length <= indexOf + 1) {
      return ""
    }
    val end = str.indexOf("]", indexOf)
    if (end < 0) {
      return ""
    }
    val comma = str.indexOf(",", indexOf)
    return if (comma > indexOf && comma < end) str.substring(indexOf, comma) else str.substring(indexOf, end)
  }
}
