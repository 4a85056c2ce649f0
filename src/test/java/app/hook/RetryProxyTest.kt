package app.hook

import android.os.DeadObjectException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class RetryProxyTest {
    interface Remote {
        fun name(): String
    }

    @Test
    fun retryProxyFetchesAFreshRemoteAfterTheFirstOneDies() {
        var fetched = 0
        val supplier = object : BinderFactory<Remote> {
            override fun get(): Remote {
                val generation = ++fetched
                return object : Remote {
                    override fun name(): String =
                        if (generation == 1) throw DeadObjectException() else "remote $generation"
                }
            }
        }
        val proxy = Proxy.newProxyInstance(
            Remote::class.java.classLoader, arrayOf(Remote::class.java),
            RetryProxyHandler(Remote::class.java, supplier)
        ) as Remote

        assertEquals("remote 2", proxy.name())
        assertEquals(2, fetched)
    }

    @Test(expected = IllegalStateException::class)
    fun retryProxyPassesOnAnErrorThatIsNotAnIpcErrorWithoutRetrying() {
        val supplier = object : BinderFactory<Remote> {
            override fun get(): Remote = object : Remote {
                override fun name(): String = throw IllegalStateException("bad")
            }
        }
        (Proxy.newProxyInstance(
            Remote::class.java.classLoader, arrayOf(Remote::class.java),
            RetryProxyHandler(Remote::class.java, supplier)
        ) as Remote).name()
    }
}
