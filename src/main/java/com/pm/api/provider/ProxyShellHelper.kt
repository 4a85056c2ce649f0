/*
 * Builds AppManager proxies that forward each call over binder to a shell app identified by its
 * package name. fetchRemoteAppManager gets a binder from the shell's content provider and wraps it
 * in ShellInvocationHandler. That handler packs each call into a ShellMethodCall and swaps
 * callback arguments for CallbackDispatcher stubs, so the remote side can call back into them.
 * newAppManagerProxy puts a RetryInvocationHandler in front, whose supplier performs that fetch
 * and whose retry hook launches the shell's activity. The callback interface set is shared by all
 * handlers and built lazily under a lock.
 */
package com.pm.api.provider

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.DeadObjectException
import android.os.Handler

import com.pm.api.AppManager
import com.pm.api.DefaultAppManager
import com.pm.api.compat.login.OAuthCallback
import com.pm.api.core.AppCallback
import com.pm.api.intercept.Interceptor
import com.pm.api.transfer.TransferCallBack

import gtd.IShellCallback
import gtd.IShellProxyMethod
import gtd.InstanceSupplier
import gtd.RetryInvocationHandler
import gtd.ShellMethodCall
import gtd.callProvider

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.ArrayList
import java.util.HashSet

object ProxyShellHelper {

    /**
     * Stays null until getCallbackInterfaces first runs; afterwards the same set is reused.
     */
    private var callbackInterfaces:HashSet<Class<*>>? = null

    /**
     * The one supplier is passed twice, once kept by ShellRetryHandler and once given to its
     * superclass. No binder lookup happens here; it happens in the supplier's createAppManager.
     */
    fun newAppManagerProxy(context: Context, shellPackageName: String):AppManager{
        val shellSupplier = ShellAppManagerSupplier(context, shellPackageName)
        return Proxy.newProxyInstance(
            AppManager::class.java.classLoader,
            arrayOf(AppManager::class.java),
            ShellRetryHandler(
                context,
                shellPackageName,
                AppManager::class.java,
                shellSupplier,
                AppManager::class.java,
                shellSupplier
            )
        ) as AppManager
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity. The 200 ms sleep
     * blocks the calling thread to give the shell a moment after launch.
     */
    fun startShellActivity(context: Context, shellPackageName: String) {
        val intent = Intent()
        intent.setClassName(shellPackageName, "com.plugingame.shell.EmptyActivity")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        Thread.sleep(200)
    }

    /**
     * 获取回调接口集合（首次调用时初始化）
     */
    @Synchronized
    private fun getCallbackInterfaces():HashSet<Class<*>>{
        // The @Synchronized lock keeps two threads from each building and publishing a separate
        // set.
        if(callbackInterfaces==null){
            callbackInterfaces = HashSet<Class<*>>()
            callbackInterfaces?.add(OAuthCallback::class.java)
            callbackInterfaces?.add(TransferCallBack::class.java)
            callbackInterfaces?.add(AppCallback::class.java)
            callbackInterfaces?.add(Handler.Callback::class.java)
            callbackInterfaces?.add(Interceptor::class.java)
        }
        return callbackInterfaces?:throw NullPointerException()
    }

    fun fetchRemoteAppManager(context: Context,shellPackageName: String):AppManager{


        val authUri = Uri.parse("content://$shellPackageName.provider.ProxyShellProvider")
        val contentResolver = context.contentResolver
        // The method name "GetProxyShell" and the key "ProxyShell" must match what the shell's
        // provider puts in its reply bundle.
        val call = contentResolver.callProvider(authUri, "GetProxyShell")
        val remote = call.getBinder("ProxyShell");
        // The standard AIDL asInterface turns the raw binder into an IShellProxyMethod client.
        remote?.let {
            return Proxy.newProxyInstance(
                DefaultAppManager::class.java.classLoader,
                arrayOf(AppManager::class.java),
                ShellInvocationHandler(IShellProxyMethod.Stub.asInterface(it))
            ) as AppManager
        }
            ?: run {
                // The message constructor is used only on API 23 and up; older releases get a
                // DeadObjectException without a message.
                if (Build.VERSION.SDK_INT >= 23) {
                    throw DeadObjectException("call GetProxyShell from $authUri return null")
                } else {
                    throw DeadObjectException()
                }
            }
    }

    /**
     * 是否带有回调接口
     */
    private fun implementsCallbackInterface(clazz: Class<*>):Boolean{
        // Only interfaces listed directly by each class in the superclass chain are compared. An
        // interface that merely extends AppCallback, for example, does not match.
        var c: Class<*>? = clazz
        while (c != null) {
            val ins = c.interfaces
            for(i in ins){
                if(getCallbackInterfaces()?.contains(i)==true){
                    return true
                }
            }
            c = c.superclass
        }
        return false
    }

    /**
     * Only methods declared on the target's own class are searched, not inherited ones. The first
     * one whose name matches is invoked, whatever its parameter types.
     */
    class CallbackDispatcher(val target: Any) : IShellCallback.Stub(){
        override fun dispatch(call: ShellMethodCall): ShellMethodCall {
            val mds = target.javaClass.declaredMethods
            mds.firstOrNull { it.name == call.getMethodName() }?.apply {
                val result =
                    if (call.getArgs() != null) this.invoke(target, *(call.getArgs()!!.toTypedArray())) else this.invoke(target)
                // The result is written into the incoming call object, and that same object is
                // returned to the remote side.
                call.setResult(result)
            }
                ?: throw NoSuchMethodException("callback无此方法")
            return call
        }
    }

    class ShellInvocationHandler(val shell:IShellProxyMethod):InvocationHandler{
        /**
         * Callback arguments are replaced inside the caller's own args array. The truncated retry
         * below therefore also sends dispatchers.
         */
        override fun invoke(proxy: Any?, method: Method, args: Array<Any>?): Any? {
            if (args != null) {
                for (index in args.indices) {
                    // Interfaces declared by the argument's class or any of its superclasses are
                    // checked. Matching arguments become binder
                    // stubs the remote side can call back into.
                    if((args[index] as Any?) != null && implementsCallbackInterface(args[index].javaClass)){
                        args[index] = CallbackDispatcher(args[index])
                    }
                }
            }

            val newArgs = ArrayList<Any>()
            args?.forEach {
                newArgs.add(it)
            }
            // The AppManager interface name is sent no matter which interface declared the method.
            val call = ShellMethodCall(
                AppManager::class.java.name,
                method.name,
                newArgs
            )
            var response: ShellMethodCall? = null;
            try {
                response = shell.shellMethod(call)
            }catch (e:Exception){
                // The remote failure is recognised only by searching the exception's text for the
                // key below.
                val regx  = e.toString()
                val key = "Wrong number of arguments; expected "
                val index = regx.lastIndexOf(key)
                if (index > -1) {
                    //个数
                    val realIndex = index+key.length
                    // The digits after the key are read as the count, so "expected 2"
                    // gives 2 and the call is resent with the first two arguments.
                    val num = Integer.parseInt(regx.substring(realIndex).takeWhile { it.isDigit() })

                    // 远端方法参数较少时，按期望个数截断参数后重试
                    val newArgs = ArrayList<Any>()
                    // Keeps the first num arguments in their original order and drops the rest.
                    for (i in 0 until num){
                        newArgs.add(args!!.get(i))
                    }
                   return shell.shellMethod(ShellMethodCall(AppManager::class.java.name, method.name, newArgs)).getResult()
                }
                // Any failure without the argument-count text is passed on unchanged.
                throw e
            }
            return response!!.getResult()
        }

    }

    class ShellRetryHandler : RetryInvocationHandler<AppManager> {

        val context: Context
        val shellPackageName: String
        private val clazz: Class<AppManager>
        private val supplier: ShellAppManagerSupplier

        constructor(
            context: Context,
            shellPackageName: String,
            clazz: Class<AppManager>,
            supplier: ShellAppManagerSupplier,
            appClass: Class<AppManager>,
            appSupplier: InstanceSupplier<AppManager>
        ) : super(appClass, appSupplier) {
            this.context = context
            this.shellPackageName = shellPackageName
            this.clazz = clazz
            this.supplier = supplier
        }

        /**
         * The attempt count is ignored; every retry relaunches the shell activity, including its
         * 200 ms wait.
         */
        override fun retry(times: Int) {
            startShellActivity(this.context, shellPackageName)
        }

    }

    class ShellAppManagerSupplier:InstanceSupplier<AppManager>{
        val shellPackageName: String
        val context: Context

        constructor(context: Context,shellPackageName:String){
            this.context = context
            this.shellPackageName = shellPackageName
        }

        /**
         * Each call does a fresh provider lookup and wraps a new binder, so a restarted shell is
         * picked up.
         */
        override fun createAppManager(): AppManager {
            return fetchRemoteAppManager(this.context,this.shellPackageName)
        }
    }

}
