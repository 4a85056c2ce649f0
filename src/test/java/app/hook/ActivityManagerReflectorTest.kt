package app.hook

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityManagerReflectorTest {
    @Test
    fun readsHiddenFrameworkConstant() {
        // ActivityManager.START_INTENT_NOT_RESOLVED is hidden from the public API.
        assertEquals(-91, ActivityManagerReflector.getStartIntentNotResolved())
    }
}
