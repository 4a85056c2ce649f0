/*
 * Provides extension helpers on Any: a reflective field dump, a timestamp string, posting to the
 * main thread or to one shared background HandlerThread, retry loops, and timing wrappers. The
 * receiver is read only by describeFields and forEachAny; for the other helpers it just makes them
 * callable from any object. All postDelayedOnThread calls share a single HandlerThread named
 * "delayPost", which is started on first use under a lock on the HandlerThread class. Failures
 * inside retries and timed blocks are reported through PluginLogger.
 */
package app.hook

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/**
 * One formatter serves every caller, so currentTimeString locks on it while formatting.
 */
private val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss:SSS")
var thread: HandlerThread? = null

/**
 * Reads only fields declared by the receiver's own class, not those of superclasses, and includes
 * static fields. setAccessible opens private ones. The output looks like "a=1,b=null".
 */
inline fun Any.describeFields(): String {
    val fields = javaClass.declaredFields
    val arr: List<String> = fields.map {
        it.setAccessible(true)
        "${it.name}=${it.get(this)}"
    }
    return arr.joinToString(",")
}

fun Any.currentTimeString(): String {
    val dat = Date(System.currentTimeMillis())
    synchronized(dateFormat) {
        return dateFormat.format(dat)
    }
}

/**
 * Even with a delay of 0 the block is posted, so it runs on a later turn of the main loop and
 * never inline, even when called from the main thread.
 */
inline fun Any.postDelayedOnMain(
    delayMillis: Long = 0L,
    crossinline block: () -> Unit
) {
    Handler(Looper.getMainLooper()).postDelayed({
        block()
    }, delayMillis)
}

// The form that passes the posting object first, as GameRuntime calls it.
@JvmName("postDelayedOnMainFor")
inline fun postDelayedOnMain(owner: Any, delayMillis: Long, crossinline block: () -> Unit) =
    owner.postDelayedOnMain(delayMillis, block)

/**
 * Arrays are read through reflection, so primitive arrays work and their elements arrive boxed. A
 * receiver that is neither an array nor an Iterable is skipped without calling action.
 */
inline fun <T> Any.forEachAny(action:(T) -> Unit) {
    if (javaClass.isArray) {
        for (i in 0 until java.lang.reflect.Array.getLength(this)) {
            action(java.lang.reflect.Array.get(this, i) as T)
        }
    }else if (this is Iterable<*>) {
        this.forEach { action(it as T) }
    }
}

inline fun Any.isMainThread() = Looper.getMainLooper() == Looper.myLooper()

inline fun Any.runOnMainThread(crossinline block: () -> Unit) =
    postDelayedOnMain(block = block)

/**
 * Blocks the caller until block has run on the main thread. Callers must not be on the main
 * thread: await would then wait on the thread that has to run the posted block.
 */
inline fun <T> Any.runOnMainThreadWithResult(crossinline block: () -> T): T? {
    var res: T? = null
    val latch = CountDownLatch(1)
    Handler(Looper.getMainLooper()).postDelayed({
        res = block()
        latch.countDown()
    }, 0L)
    latch.await()
    return res
}

/**
 * Makes up to 3 attempts and returns the first success. Each failure is logged, and the last error
 * is rethrown once all three attempts fail.
 */
inline fun <T> Any.retry(block: () -> T): T? {
    val maxTime = AtomicInteger(3);
    var time = 0;
    var error: Throwable? = null
    while (time++ < maxTime.get()) {
        try {
            maxTime.get()
            return block()
        } catch (e: Throwable) {
            error = e
            PluginLogger.logThrowable(e)
        }
    }
    throw error!!
}

/**
 * isLast is true only on the final attempt: with time=3, the attempts receive false, false, true.
 * If time is 0 or less the loop never runs, and error!! throws NullPointerException.
 */
inline fun <T> Any.retryWithCount(time: Int = 3, block: (isLast: Boolean) -> T): T? {
    val maxTime = AtomicInteger(time);
    var time = 0;
    var error: Throwable? = null
    while (time++ < maxTime.get()) {
        try {
            return block(time==maxTime.get())
        } catch (e: Throwable) {
            error = e
            PluginLogger.logThrowable(e)
        }
    }
    throw error!!
}

/**
 * The limit is reread from the AtomicInteger on every pass, so a change from another thread alters
 * both how many attempts remain and which one counts as last.
 */
inline fun <T> Any.retryWithCounter(time: AtomicInteger, block: (isLast: Boolean) -> T): T? {
    var t = 0;
    var error: Throwable? = null
    while (t++ < time.get()) {
        try {
            return block(t == time.get())
        } catch (e: Throwable) {
            error = e
            PluginLogger.logThrowable(e)
        }
    }
    throw error!!
}

inline fun  Any.postDelayedOnThread(
    delayMillis: Long = 0L,
    noinline block: () -> Unit
) {
    // Creating and starting the thread inside the lock ensures there is only one; every later call
    // reuses its looper.
    val looper = synchronized(HandlerThread::class.java) {
        if (thread == null) {
            thread = HandlerThread("delayPost");
            thread!!.start()
        }
        thread!!.looper
    }
    Handler(looper).postDelayed({
        block()
    }, delayMillis)
}

/**
 * Returns elapsed milliseconds as a Double; for example, 2,500,000 ns becomes 2.5.
 */
inline fun Any.measureTime(block: () -> Unit): Double {
    val time = System.nanoTime()
    block()
    return (System.nanoTime() - time) / 1000000.0
}
inline fun Any.logTiming(name: String, crossinline block: () -> Unit) {
    val time = System.nanoTime()
    block()
    PluginLogger.debugTagLast(
        StringBuilder(name).append(" consume time ")
            .append((System.nanoTime() - time) / 1000_000.0)
            .append("ms").toString(),
        tag = "TimeConsumed"
    )
}

/**
 * Warns only when the elapsed time exceeds 50000 ns, which is 0.05 ms. A thrown exception is
 * logged and rethrown, and the finally block still writes the timing line with "with exception"
 * and a null result.
 */
inline fun <T> Any.logTimingResult(name: String, crossinline block: () -> T): T? {
    val time = System.nanoTime()
    var result: T? = null
    var throwable: Throwable? = null
    try {
        result = block()
    } catch (e: Throwable) {
        throwable = e
        PluginLogger.logThrowable(e)
        throw e
    } finally {
        val endTime = (System.nanoTime() - time)
        if (endTime > 50000) {
            PluginLogger.warnTagLast(
                StringBuilder(name).append(' ')
                    .append(if (throwable != null) " with exception $throwable," else "")
                    .append(" result:").append(safeToString(result))
                    .append(" ,consume time ")
                    .append(endTime / 1000_000.0)
                    .append("ms").toString(),
                tag = "TimeConsumed"
            )
        }
    }
    return result
}

/**
 * A toString that throws is turned into a marker string, so the log lines above are still built.
 */
inline fun safeToString(obj:Any?): String {
    if (obj == null)return "null"
    try {
        return obj.toString()
    }catch (e:Throwable) {
        return " 'error $e' "
    }
}
