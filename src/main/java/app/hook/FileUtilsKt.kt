/*
 * Extension helpers on File: creating a file with its parent directories, MD5 and CRC32 hashing,
 * chunked reading, append writers, copying into a File or RandomAccessFile by stream or channel,
 * resuming a copy from an offset, totalling a directory tree's size, and UTF-8 text reading and
 * writing. safeCopyTo combines copyTo and crc32 to copy into a temporary file and verify it before
 * replacing the target. Some helpers log failures through PluginLogger and return a fallback
 * value, while the copy helpers let I/O exceptions propagate.
 */
package app.hook

import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.LinkedList
import java.util.zip.CRC32

/**
 * Missing parent directories are created first so createNewFile does not fail for a nested path;
 * an existing file is left as is, and the same File is returned for chaining.
 */
fun File.createFile(): File {
    val parentFile = parentFile
    if (parentFile != null) {
        if (!parentFile.exists()) {
            parentFile.mkdirs()
        }
    }

    if (!exists()) {
        createNewFile()
    }
    return this
}

fun File.md5(): String = DeviceUtils.instance.getFileMd5(this)

/**
 * Returns null for a missing file or when reading or hashing fails (the error is logged);
 * otherwise returns the raw 16-byte digest.
 */
fun File.getFileMd5ByteArray(): ByteArray? {
    if (!exists()) return null
    try {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(this).use { stream ->
            val buffer = ByteArray(8192)
            var len: Int
            // Each positive count is fed to the digest, and -1 at end of stream ends the loop.
            while (stream.read(buffer).also { len = it } > 0) {
                digest.update(buffer, 0, len)
            }
            return digest.digest()
        }
    } catch (e: Exception) {
        PluginLogger.logWithArgs("java md5 error {}", e)
    }
    return null
}

/**
 * The same 64 KB array is reused for every call, so only its first len bytes are valid, and block
 * must copy them if it keeps them.
 */
inline fun File.eachByteArray(block: (ByteArray, Int) -> Unit?) {
    val buffer = ByteArray(1024 * 64)
    var len: Int
    FileInputStream(this).use {
        while (true) {
            len = it.read(buffer)
            if (len == -1) break
            block.invoke(buffer, len)
        }
    }
}

/**
 * Copies this file to [target]; [block] receives the progress in percent and the size of the next read chunk
 * (-1 once the end is reached).
 */
fun File.copyTo(target: File, block: ((Int, Int) -> Unit)?) {
    // A directory is not copied recursively; only the target directory is created.
    if (this.isDirectory) {
        target.mkdirs()
        return
    }
    target.parentFile?.mkdirs()
    var hasTransferSize = 0L
    // The length is a Double so the percentage is computed in floating point, e.g. 3 MB copied of
    // 4 MB gives 300 * 3145728 / 4194304 = 75.
    val length1 = this.length().toDouble()
    val bufferLength = 1024 * 1024
    val buffer = ByteArray(bufferLength)
    var len: Int
    FileInputStream(this@copyTo).use { input ->
        FileOutputStream(target).use { output ->
            len = input.read(buffer)
            while (len >= 0) {
                output.write(buffer, 0, len)
                hasTransferSize += len.toLong()
                // The callback runs after the next read, so its second argument is the size of the
                // chunk still to be written, and the final call passes -1 with the percentage at
                // 100.
                len = input.read(buffer)
                block?.invoke(
                    ((100 * hasTransferSize) / length1).toInt(),
                    len
                )
            }
        }
    }
}

/**
 * Append mode makes writes land after the existing content instead of truncating it.
 */
fun File.outputStreamWithAppend() = FileOutputStream(this, true)

fun File.writerWithAppend(charset: Charset = Charsets.UTF_8) =
    OutputStreamWriter(outputStreamWithAppend(), charset)

fun File.bufferedWriterWithAppend(charset: Charset = Charsets.UTF_8, bufferSize: Int = 8192): BufferedWriter {
    val writer = writerWithAppend(charset)
    // An OutputStreamWriter is not a BufferedWriter, so the cast yields null and the writer is
    // wrapped with bufferSize.
    return writer as? BufferedWriter ?: BufferedWriter(writer, bufferSize)
}

/**
 * Files larger than 200 MB are copied by stream (closing [target] afterwards), smaller ones through the file channel.
 */
inline fun File.copyTo(target: RandomAccessFile) {
    val length = this.length()
    // The threshold is 200 * 1024 * 1024 = 209,715,200 bytes.
    if (length > 1024 * 1024 * 200) {
        val buffer = ByteArray(1024 * 1024)
        var len: Int
        FileInputStream(this).use { input ->
            target.use { out ->
                len = input.read(buffer)
                while (len != -1) {
                    out.write(buffer, 0, len)
                    len = input.read(buffer)
                }
            }
        }
        return
    }
    var position = 0L
    FileInputStream(this).channel.use { inc ->
        while (position < length) {
            // transferTo may move fewer bytes than requested, so position advances by the returned
            // count, and the target channel is set to the same offset each pass to keep the source
            // and target offsets equal.
            position += inc.transferTo(position, length - position, target.channel.position(position))
        }
    }
}

/**
 * This is the same channel loop as the small-file branch of copyTo(RandomAccessFile), applied to
 * files of any size.
 */
inline fun File.copyToByChannel(target: RandomAccessFile) {
    val length = this.length()
    FileInputStream(this).channel.use { inc ->
        var position = 0L
        while (position < length) {
            position += inc.transferTo(position, length - position, target.channel.position(position))
        }
    }
}

/**
 * target is closed through use once the copy ends.
 */
inline fun File.copyToByStream(target: RandomAccessFile) {
    val buffer = ByteArray(1024 * 1024)
    var len: Int
    FileInputStream(this@copyToByStream).use { input ->
        target.use { output ->
            len = input.read(buffer)
            while (len != -1) {
                output.write(buffer, 0, len)
                len = input.read(buffer)
            }
        }
    }
}

/**
 * Continues copying from offset [transferSize]; [block] receives the total number of bytes copied so far.
 */
inline fun File.copyToByStream(target: RandomAccessFile, transferSize: Long, block: (Long) -> Unit) {
    // Both files seek to transferSize, so bytes before the offset stay in target; e.g. resuming at
    // 5 MB, the first 1 MB chunk reports 6 MB.
    val bufferSize = 1024 * 1024
    RandomAccessFile(this, "r").use { file ->
        val buffer = ByteArray(bufferSize)
        file.seek(transferSize)
        target.use { output ->
            output.seek(transferSize)
            var read = file.read(buffer, 0, buffer.size)
            var completeRead = 0L
            while (read != -1) {
                output.write(buffer, 0, read)
                completeRead += read.toLong()
                block.invoke(transferSize + completeRead)
                read = file.read(buffer, 0, buffer.size)
            }
        }
    }
}


/**
 * This behaves like the offset copyToByStream: it resumes at transferSize in both files, closes
 * target, and reports the absolute byte count after each chunk.
 */
inline fun File.copyWithSequel(target: RandomAccessFile, transferSize: Long, block: (Long) -> Unit) {
    val bufferSize = 1024 * 1024
    RandomAccessFile(this, "r").use { file ->
        val buffer = ByteArray(bufferSize)
        file.seek(transferSize)
        target.use { output ->
            output.seek(transferSize)
            var read = file.read(buffer, 0, buffer.size)
            var completeRead = 0L
            while (read != -1) {
                output.write(buffer, 0, read)
                completeRead += read.toLong()
                block.invoke(transferSize + completeRead)
                read = file.read(buffer, 0, buffer.size)
            }
        }
    }
}

/**
 * -1 marks a missing file, which a real CRC32 value (0 to 2^32 - 1) cannot equal.
 */
inline fun File.crc32(): Long {
    if (!exists()) return -1L
    val crc = CRC32()
    val buf = ByteArray(1024 * 64)
    var len: Int
    FileInputStream(this).use {
        while (true) {
            len = it.read(buf)
            if (len == -1) break
            crc.update(buf, 0, len)
        }
    }
    return crc.value
}

/**
 * Copies through a ".tmp" file next to [target] and only replaces [target] once length and CRC32 match.
 */
fun File.safeCopyTo(target: File, block: ((Int, Int) -> Unit)? = null) {
    // The copy goes to a sibling temporary file, so a failed copy never replaces target, and any
    // leftover temporary file is deleted first.
    val preFile = File(target.parentFile, target.name + ".tmp")
    preFile.delete()
    val thisCrc = crc32()
    this.copyTo(preFile, block)

    val targetCrc = preFile.crc32()
    PluginLogger.logInfo(
        "safeCopyToCRC",
        "copy apkCrc32: ${thisCrc} target: $targetCrc"
    )
    // Both length and checksum must match, and on a mismatch the exception leaves target
    // untouched.
    if (preFile.length() != this.length() || thisCrc != targetCrc) {
        throw IllegalStateException("copy failed apkCrc32: ${thisCrc} target: $targetCrc")
    }
    // This is reached only after verification: target is removed and the temporary file takes its
    // name.
    target.delete()
    preFile.renameTo(target)
}

fun File.space(): Long {
    if (!exists()) return 0L
    var count = 0L;
    try {
        // The directory tree is walked breadth-first with a queue of listings instead of
        // recursion, and the null check covers a listFiles result of null.
        val sLinkedList = LinkedList<Array<File>?>()
        sLinkedList.add(arrayOf(this@space))

        while (sLinkedList.size > 0) { //遍历元素列表
            val removeFirst = sLinkedList.removeFirst()
            if (removeFirst != null) {
                for (temp in removeFirst) {
                    if (temp.isFile) {
                        // Only regular files add to the total; any other entry is queued for
                        // listing, and an exception ends the walk with the partial count.
                        count += temp.length()
                    } else {
                        sLinkedList.add(temp.listFiles())
                    }
                }
            }
        }
    } catch (e: Exception) {
        PluginLogger.warn("File", e)
    }
    return count
}

/**
 * An empty string is returned both for a missing file and for a read error.
 */
fun File.readText(): String {
    var result = ""
    try {
        if (!exists()) {
            return ""
        }
        // This calls the standard-library overload that takes a charset, not this function.
        result = readText(Charsets.UTF_8)
    } catch (e: Throwable) {
        PluginLogger.logErrorThrown("文件读取错误", e)
    }
    return result
}

/**
 * The file is overwritten in UTF-8, and failures such as a missing parent directory are logged
 * rather than thrown.
 */
fun File.writeText(text: String) {
    try {
        writeText(text, Charsets.UTF_8)
    } catch (e: Throwable) {
        PluginLogger.logErrorThrown("文件写入错误", e)
    }
}
