package app.hook

import android.content.Intent
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ReflectionLayerTest {

    @Test
    fun wrappersReadAndSetFrameworkState() {
        val app = RuntimeEnvironment.getApplication()
        val thread = ActivityThreadRef.currentActivityThread()
        assertSame(app, thread.initialApplication)

        val contextImpl = decode(ContextImplWrapper::class.java, app.baseContext) as ContextImplWrapper
        assertEquals(app.packageName, contextImpl.packageInfo.getApplicationInfo().packageName)
        contextImpl.setBasePackageName("com.example.host")
        assertEquals("com.example.host", contextImpl.basePackageName)
    }

    @Test
    fun typeConverterDecodesAndEncodesBothWays() {
        val intent = Intent("a")
        val ref = TypeConverter.decode<IntentRef>(IntentRef::class.java, intent)
        ref.setExtras(Bundle().apply { putString("k", "v") })
        assertEquals("v", intent.getStringExtra("k"))
        assertSame(intent, TypeConverter.encode<Intent>(IntentRef::class.java, ref))
        assertSame(intent, TypeConverter.convert<Intent>(ref))
        // An unlisted type passes through unchanged.
        assertSame(intent, TypeConverter.decode<Any>(String::class.java, intent))

        val handler = InvocationHandler { _, _, _ -> null }
        val proxy = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Runnable::class.java), handler)
        assertSame(handler, (decode(ProxyWrapper::class.java, proxy) as ProxyWrapper).getInvocationHandler())
    }
}
