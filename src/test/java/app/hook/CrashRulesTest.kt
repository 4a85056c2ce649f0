package app.hook

import android.content.res.Resources
import android.view.WindowManager
import com.m4399.module_runtime.exception.InstallFailureException
import com.pm.api.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrashRulesTest {
    /** What GameCrashReporter.reportError hands the handlers: the type, the message and the stack. */
    private fun info(e: Throwable) = e.javaClass.name + e.message + e.stackTraceToString()

    private fun classify(e: Throwable): Int? = CrashClassifier().let { if (it.matches(e, info(e))) it.handle(e, info(e)).resultCode else null }

    @Test
    fun aKnownCrashMatchedByItsMessageIsHandledAsItsRuleSays() {
        val harmless = classify(WindowManager.BadTokenException("Unable to add window -- token null is not valid; is your activity running?"))!!
        assertTrue(harmless hasFlag 2)
        assertFalse("a harmless crash is not written", harmless hasFlag 1)
        val uploadedLog = classify(RuntimeException("QuHeUploadLog"))!!
        assertTrue(uploadedLog hasFlag 1)
        assertTrue("the orientation crash ends the game", classify(IllegalStateException("Only fullscreen opaque activities can request orientation"))!! hasFlag 8)
        assertEquals(null, classify(IllegalStateException("a real game bug")))
    }

    @Test
    fun stackRulesMatchTheWholeStackAWrappedCauseIncluded() {
        val wrapped = RuntimeException("Unable to start activity", Resources.NotFoundException("Resource ID #0x7f010001"))
        assertTrue(NotFoundErrorHandler().matches(wrapped, info(wrapped)))
        val threads = ThreadCreateCrashMatcher()
        assertTrue(threads.matches(null, "OutOfMemoryError: pthread_create (1040KB stack) failed\n\tat java.lang.Thread.nativeCreate(Native Method)"))
        assertFalse("both markers are needed", threads.matches(null, "OutOfMemoryError: pthread_create (1040KB stack) failed"))
    }

    @Test
    fun nativeLibraryErrorsAreTakenByTheirTypeOrMessageAndNameTheLibraryDir() {
        val detector = NativeLibErrorDetector()
        assertTrue(detector.matches(UnsatisfiedLinkError("dlopen failed"), ""))
        assertTrue(detector.matches(null, "java.lang.UnsatisfiedLinkError: No implementation found for void Game.init()"))
        assertFalse(detector.matches(IllegalStateException("a real game bug"), "a real game bug"))
        val message = "couldn't find \"libgame.so\" nativeLibraryDirectories=[/data/app/lib/arm64, /system/lib64]]"
        assertEquals("/data/app/lib/arm64", detector.parseNativeLibDirs(message))
        assertEquals("", detector.parseNativeLibDirs("no dirs named"))
    }

    @Test
    fun anInstallFailureIsFiledUnderItsCause() {
        TestHost.attach(withCore = false)
        val failure = InstallFailureException(File("missing.apk"), "Failed to collect certificates: no certificates at entry classes.dex")
        val result = InstallFailureHandler().handle(failure, info(failure))
        assertEquals(InstallFailureHandler.FailureCause.NoCertificate, failure.causeType)
        assertEquals("InstallFailureException NoCertificate", result.reportName)
    }
}
