package app.hook

import android.content.ContextWrapper
import org.junit.Assert.assertEquals
import org.junit.Test
import java.lang.reflect.Method

class HookBaseTest {
    interface Phone {
        fun getDeviceId(): String
        fun getLine1Number(): String
        fun getImei(): String?
    }

    private val device = object : Phone {
        override fun getDeviceId() = "device id"
        override fun getLine1Number() = "line 1"
        override fun getImei() = "imei"
    }

    private val context = ContextWrapper(null)

    private fun hook(vararg hooks: BaseHook) = object : ProxyHook(context) {}.apply {
        addHooks(object : MethodHookBase(context) {
            override fun registerHooks(map: MutableMap<String, BaseHook>) = hooks.forEach { addHook(map, it) }
        })
        attach(device)
        setEnabled(true)
    }

    private fun answering(name: String, answer: String) = object : BaseHook(context) {
        override val hookName get() = name
        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?) = answer
    }

    @Test
    fun aCallGoesToTheHookOfItsMethodsNameElseToTheFallbackAndToTheServiceWhileTheProxyIsDisabled() {
        val fallback = object : DefaultInnerHook(context) {
            override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?) = "fallback: " + handle(receiver, method, args)
        }
        val hook = hook(answering("getDeviceId", "spoofed"), fallback)
        val phone = hook.proxy as Phone
        assertEquals("spoofed", phone.getDeviceId())
        assertEquals("fallback: line 1", phone.getLine1Number())

        hook.setEnabled(false)
        assertEquals("device id", phone.getDeviceId())
    }

    @Test
    fun aDisabledHookLeavesTheCallToTheServiceAndAHookThatDeclinesBeforeTheCallAnswersAfterIt() {
        val disabled = answering("getDeviceId", "spoofed").apply { isEnabled = false }
        val declining = object : BaseHook(context) {
            override val hookName get() = "getImei"
            override fun beforeHook(receiver: Any?, method: Method, args: Array<Any?>?) = false
            override fun afterHook(receiver: Any?, method: Method, args: Array<Any?>?, result: Any?) = "after: $result"
        }
        val phone = hook(disabled, declining).proxy as Phone
        assertEquals("device id", phone.getDeviceId())
        assertEquals("after: null", phone.getImei())
    }
}
