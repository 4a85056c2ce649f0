package app.hook

import com.pm.api.transfer.TransferCallBack

/**
 * Reports a copy's running byte total as the fraction done of [total]; a zero total reports
 * nothing.
 */
class TransferProgressCallback(private val callBack: TransferCallBack, private val total: Long) : (Long) -> Unit {
    override fun invoke(copied: Long) {
        if (total == 0L) return
        callBack.transferProcess(copied.toDouble() / total.toDouble())
    }
}

typealias TransferProgressCallbackAlt = TransferProgressCallback

/**
 * The retry limit of remote file copies: 3 from API 24 (or a 23 preview), 20 below. ShellAppManager
 * keeps the SHELL and MIX modes only at 3 and runs everything in HOST mode otherwise.
 */
object UnsupportedInterfaceOptimizeCompat {
    val isRetryLimitLazy: Lazy<Int> = lazy {
        if (android.os.Build.VERSION.SDK_INT > 23 ||
            (android.os.Build.VERSION.SDK_INT == 23 && VersionCheck.previewSdkInt() > 0)) 3 else 20
    }
}
