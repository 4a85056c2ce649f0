package app.hook

import java.io.File
import java.util.zip.ZipFile

object ZipChecker {
    /** True when the file opens as a zip archive; an obb copied from FAT32 storage may not. */
    fun isValidZip(file: File): Boolean = try {
        ZipFile(file).close()
        true
    } catch (e: Exception) {
        false
    }
}
