/*
 * Replaces each %s in a string with the next argument in order, turns a Throwable into its stack
 * trace text, and formats the current time. format1 fills a growing char buffer and format2 fills
 * a StringBuilder. FormatUtils exposes format1 and the stack trace helper as plain functions.
 */
package app.hook

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Returns buf itself while pendingSize is below its size. Otherwise it returns a copy whose size
 * grows in 1.5x steps until it reaches pendingSize: for a 20-char buffer and pendingSize 25, the
 * size goes from 20 to 30.
 */
private fun ensureCapacity(buf: CharArray, pendingSize: Int): CharArray {
    if (pendingSize < buf.size) return buf

    val newCap = run {
        var d = buf.size.toDouble()
        do {
            d *= 1.5
        } while (d < pendingSize)
        d.toInt()
    }

    val buffer = CharArray(newCap)
    System.arraycopy(buf, 0, buffer, 0, buf.size)

    return buffer
}

/**
 * Stops when either placeholders or arguments run out, so "a%sb%s".format1(1) yields "a1b%s",
 * leaving the second %s as text, and extra arguments are dropped. Arrays go through arrayToString,
 * null becomes "null", and any exception returns its message instead of throwing.
 */
fun String.format1(vararg args: Any?): String {
    return try {
        val start = indexOf("%s", 0)
        if (start == -1)
            return this
        var offset = 0
        val size = length + args.size * 10
        // 缓存
        var buffer = CharArray(size)
        val workSpace = toCharArray()
        var inserted = 0
        var index = start
        var k = 0
        while (index != -1 && k < args.size) {
            val value = args[k++]
            val valueStr = if (value == null) "null"
            else if (value is Array<*>)
                value.arrayToString()
            else
                value.toString()
            val valueSize = valueStr.length

            buffer = ensureCapacity(buffer, inserted + index - offset + valueSize)
            // 写入内容 直到遇到%s
            System.arraycopy(workSpace, offset, buffer, inserted, index - offset)
            inserted += index - offset
            // 重置偏移量
            offset = index + 2
            System.arraycopy(valueStr.toCharArray(), 0, buffer, inserted, valueSize)
            inserted += valueSize
            index = indexOf("%s", offset)
        }
        // 写入剩余内容
        buffer = ensureCapacity(buffer, inserted + workSpace.size - offset)
        System.arraycopy(workSpace, offset, buffer, inserted, workSpace.size - offset)
        inserted += workSpace.size - offset
        String(buffer, 0, inserted)
    } catch (t: Throwable) {
        t.message ?: ("log error $t")
    }
}

/**
 * Follows the same placeholder rules as format1 but builds on a StringBuilder, without the array
 * handling and without catching exceptions.
 */
fun String.format2(vararg args: Any?): String {
    val start = indexOf("%s", 0)
    if (start == -1)
        return this
    var offset = 0
    var index = start
    var k = 0
    val size = length + args.size * 10
    val sb = StringBuilder(size)
    while (index != -1 && k < args.size) {
        val value = args[k++]
        val valueStr = if (value == null) "null"
        else
            value.toString()

        sb.append(substring(offset, index))
        sb.append(valueStr)
        // 重置偏移量
        offset = index + 2
        index = indexOf("%s", offset)
    }

    sb.append(substring(offset, length))
    return sb.toString()
}

fun Throwable.toStackTraceString(): String{
    return Log.getStackTraceString(this)
}

/**
 * The form in which the loggers call these helpers.
 */
/** The time now as the crash reports give it, e.g. "2026-12-17 16:42:05". */
fun currentDateTime(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

object FormatUtils {
    fun format1(format: String, vararg args: Any?): String = format.format1(*args)

    fun toStackTraceString(e: Throwable): String = e.toStackTraceString()
}
