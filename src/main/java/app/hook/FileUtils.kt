/*
 * File copy, zip and cache-pruning helpers on a single object with no mutable state. Copying and
 * zipping walk directories recursively and pass each chunk's byte count to a caller block for
 * progress. copyDirectory sends each kept file to copyFile, which writes to a temporary file and
 * then checks size and, optionally, MD5. zipFiles feeds each map entry to the recursive addToZip.
 * cleanPluginCache trims the ownPlugin folder to its newest few files.
 */
package app.hook

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FileUtils {
    /**
     * How many of the newest plain files cleanPluginCache leaves in place.
     */
    private const val MAX_CACHE_FILES = 3

    /**
     * Writes a file as one entry or recurses into a directory. The file name is appended unless
     * the path already ends with it, e.g. "logs" plus a.txt gives "logs/a.txt".
     */
    private fun addToZip(source: File, sourceFileName: String, zipOutputStream: ZipOutputStream, block: (Long) -> Unit) {
        if (source.isFile) {
            val fixSourceFileName = if (!sourceFileName.endsWith(source.name))
                "$sourceFileName/${source.name}"
            else
                sourceFileName

            val zipEntry = ZipEntry(fixSourceFileName)
            PluginLogger.error("dev_zip", fixSourceFileName)
            FileInputStream(source).use { inputStream ->
                zipOutputStream.putNextEntry(zipEntry)
                val buffer = ByteArray(8192)
                // block gets each chunk length, at most 8192; the entry is closed as soon as read
                // returns -1.
                do {
                    val i = inputStream.read(buffer)
                    if (i != -1) {
                        zipOutputStream.write(buffer, 0, i)
                        block(i.toLong())
                    } else {
                        zipOutputStream.closeEntry()
                        break
                    }
                } while (true)
            }
        } else {
            // listFiles gives null when the directory cannot be listed, and that case is stored
            // the same way as an empty one.
            val listFiles = source.listFiles()
            if (listFiles == null || listFiles.isEmpty()) {
                // Empty directories are stored as an entry ending with the separator
                val newBuilder = ReflectUtils.newBuilder(sourceFileName)
                newBuilder.append(File.separator)
                zipOutputStream.putNextEntry(ZipEntry(newBuilder.toString()))
                zipOutputStream.closeEntry()
            } else {
                // Child paths already end with the file name, so the check above adds nothing more
                // for them.
                for (file in listFiles) addToZip(file, "$sourceFileName/${file.name}", zipOutputStream, block)
            }
        }
    }

    /**
     * Sorts oldest first by last-modified time, keeps only plain files, logs each name, then
     * deletes all but the newest MAX_CACHE_FILES.
     */
    fun cleanPluginCache() {
        val listFiles = File("${AppRuntime.RUNTIME.getContext().filesDir}/ownPlugin").listFiles()
        val arrayList = ArrayList<File>()
        if (listFiles != null) {
            if (listFiles.size > 1) listFiles.sortWith(LastModifiedComparator())
            for (file in listFiles) if (file.isFile) arrayList.add(file)
        }
        val length = arrayList.size
        for (file in arrayList) Log2.logIfEnabled(ReflectUtils.newBuilder("plugin cache file:  ").append(file.name).toString())
        // Files are sorted oldest first; only the newest ones are kept
        if (arrayList.size > MAX_CACHE_FILES) for (i in arrayList.size - 1 downTo 0) if (i < length - MAX_CACHE_FILES) {
            arrayList[i].delete()
            Log2.logIfEnabled(ReflectUtils.newBuilder("plugin cache file: delete file: ").append(arrayList[i]).toString())
        }
    }

    /**
     * Does nothing if the source is missing or the target name contains a colon. The old target is
     * deleted and data goes to name.tmp, which is synced and renamed over the target only after a
     * full write.
     */
    fun copyFile(source: File, target: File, needCheck: Boolean, block: (Long) -> Unit) {
        if (source.exists() && !target.name.contains(":")) {
            target.delete()
            target.parentFile?.mkdirs()
            val tmpDest = File(target.parentFile, target.name + ".tmp")
            try {
                FileInputStream(source).use { fileInputStream ->
                    FileOutputStream(tmpDest).use { fileOutputStream->
                        val bArr = ByteArray(1048576)
                        while (true) {
                            val i = fileInputStream.read(bArr)
                            if (i == -1) break
                            fileOutputStream.write(bArr, 0, i)
                            block(i.toLong())
                        }
                        fileOutputStream.fd.sync()
                    }
                }
            } catch (e: FileNotFoundException) {
                // Sources that cannot be read (e.g. device files) are skipped
                val cause = e.cause
                // Only a cause mentioning ENXIO is logged and ends the copy quietly; any other
                // FileNotFoundException is rethrown.
                if (cause != null && cause.message?.contains("ENXIO (No such device or address)") == true) {
                    PluginLogger.error("dev_copyFile_fail", "文件复制失败, $source 文件不支持读取")
                    return
                }
                throw e
            }
            tmpDest.renameTo(target)
            // A size mismatch throws, except when the target name contains a newline, where block
            // gets the full source length instead.
            if (source.length() != target.length()) {
                if (!target.name.contains("\n")) {
                    throw IllegalStateException("文件复制失败, from:$source to $target ${source.length()}")
                } else {
                    block(source.length())
                }
            }
            // With needCheck, the MD5 bytes of source and target must match exactly; if the source
            // gives no digest, the check is skipped.
            if (needCheck && source.getFileMd5ByteArray() != null) {
                val digest = source.getFileMd5ByteArray()!!
                val digest2 = target.getFileMd5ByteArray()!!
                if (!digest.contentEquals(digest2)) {
                    throw IllegalStateException("文件复制失败, from:$source to $target")
                }
            }
        }
    }

    /**
     * Mirrors a tree recursively. It always skips .vdex and .odex files, skips .so files when
     * ignoreSo is true, and does nothing for a missing or empty source.
     */
    fun copyDirectory(source: File, target: File, needCheck: Boolean, block: (Long) -> Unit, ignoreSo: Boolean = false) {
        if (source.exists()) {
            val listFiles = source.listFiles()
            if (!(listFiles == null || listFiles.isEmpty())) {
                for (file in listFiles) {
                    if (file.isDirectory) {
                        // Strip the process suffix from per-process directory names
                        val name = if (file.name.contains("_com.mobile.cloudgames:p")) {
                            // Everything from the first match of the marker onward is dropped, so
                            // several per-process folders map to one target folder and merge
                            // there.
                            file.name.substring(0, file.name.indexOf("_com.mobile.cloudgames:p"))
                        } else {
                            file.name
                        }
                        val file2 = File(target, name)
                        file2.mkdirs()
                        copyDirectory(file, file2, needCheck, block, ignoreSo)
                    } else if (!file.name.endsWith(".vdex") && !file.name.endsWith(".odex")) {
                        if (!(ignoreSo && file.name.endsWith(".so"))) {
                            copyFile(file, File(target, file.name), needCheck, block)
                        }
                    }
                }
            }
        }
    }

    /**
     * Each map key is the entry path for its file or directory. On any error the partial zip file
     * is deleted and the error rethrown.
     */
    fun zipFiles(fileMap: Map<String, File>, zipFile: File, block: (Long) -> Unit) {
        try {
            ZipOutputStream(FileOutputStream(zipFile)).use { zipOutputStream ->
                for (entry in fileMap) addToZip(entry.value, entry.key, zipOutputStream, block)
                zipOutputStream.finish()
            }
        } catch (e: Throwable) {
            zipFile.delete()
            throw e
        }
    }

    /**
     * Ascending by last-modified time, so index 0 is the oldest file.
     */
    private class LastModifiedComparator : Comparator<File> {
        override fun compare(lhs: File, rhs: File): Int {
            return compareValues(lhs.lastModified(), rhs.lastModified())
        }
    }
}
