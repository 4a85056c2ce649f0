package app.hook

import com.pm.api.transfer.TransferCallBack
import kotlin.jvm.internal.Ref

/**
 * Adds each chunk to a shared running total and reports the fraction done. Example: total 1000,
 * reads of 250 twice report 0.25 then 0.5.
 */
class ProgressCallback(
    private val total: Long,
    private val transferred: Ref.LongRef,
    private val callBack: TransferCallBack
) : Function1<Long, Unit> {
    override operator fun invoke(bytesRead: Long) {
        // A zero total reports nothing, which avoids division by zero.
        if (total == 0L) return
        transferred.element += bytesRead
        callBack.transferProcess(transferred.element.toDouble() / total.toDouble())
    }
}
