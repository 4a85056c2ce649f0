package com.pm.api.provider

import android.os.Bundle
import android.os.IBinder
import app.hook.AppManagerProvider
import app.hook.BaseProvider
import app.hook.MethodCallParcel
import app.hook.ShellProxy
import app.hook.ShellProxyCallBack
import com.pm.api.AppManager
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * The shell app's end of SHELL and MIX modes. The host's ShellProxyFactory calls GetProxyShell on
 * this provider (authority "<shell package>.provider.ProxyShellProvider") and gets the ShellProxy
 * binder, which runs each AppManager call on the shell's own manager (the shell runs in HOST mode).
 */
class ProxyShellProvider : BaseProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "GetProxyShell") return null
        return Bundle().apply { putBinder("ProxyShell", ShellProxyBinder) }
    }

    /**
     * Runs a call on the shell's manager: the method of that name and argument count (or, for a
     * host that passes more arguments than the shell knows, the first of that name, whose
     * "Wrong number of arguments" the host retries with fewer). A host callback comes as a
     * ShellProxyCallBack binder and is handed on as the callback interface that the method takes.
     */
    object ShellProxyBinder : ShellProxy.Stub() {
        override fun shellMethod(call: MethodCallParcel): MethodCallParcel {
            val args = call.args.orEmpty()
            val named = AppManager::class.java.methods.filter { it.name == call.methodName }
            val method = named.firstOrNull { it.parameterCount == args.size } ?: named.first()
            val values = args.mapIndexed { i, arg ->
                val type = method.parameterTypes.getOrNull(i)
                if (arg is IBinder && type != null && type.isInterface && !type.isInstance(arg)) callback(type, arg) else arg
            }
            call.result = try {
                method.invoke(AppManagerProvider.hostManager, *values.toTypedArray())
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
            return call
        }

        private fun callback(type: Class<*>, binder: IBinder): Any {
            val remote = ShellProxyCallBack.Stub.asInterface(binder)
            return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
                when (method.name) {
                    "toString" -> "ShellCallback($type)"
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.get(0)
                    else -> remote.callShell(MethodCallParcel(type.name, method.name, ArrayList(args.orEmpty().toList()))).result
                }
            }
        }
    }
}
