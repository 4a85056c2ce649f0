/*
 * Exception that records the APK file whose install failed, plus a failure cause that starts as
 * Unknown and can be set later.
 */
package com.m4399.module_runtime.exception

import app.hook.HookStateException
import app.hook.InstallFailureHandler
import app.hook.rootMessage
import java.io.File

class InstallFailureException : HookStateException {

    var causeType: InstallFailureHandler.FailureCause = InstallFailureHandler.FailureCause.Unknown
    var apkFile: File

    constructor(apkFile_: File, msg: String) : super(msg) {
        apkFile = apkFile_
    }

    /**
     * The message is the APK path followed by the throwable's message, or by its root message when
     * that is null.
     */
    constructor(apkFile_: File, throwable: Throwable) :
            super("${apkFile_.absolutePath} msg:" + (throwable.message ?: throwable.rootMessage()), throwable) {
        apkFile = apkFile_
    }
}
