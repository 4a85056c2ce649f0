/*
 * Rewrites the arguments of content provider calls and then lets the base hooks carry out the
 * call. CallMethodHook goes through the parameters of call in order. Each String that resolves as
 * a provider authority is swapped for the authority of the provider that the activity manager
 * proxy returns. Each Bundle is wrapped in a new Bundle that also carries the last authority
 * found. Each ProviderQueryHook handles one named provider method and swaps every Uri argument for
 * a proxy Uri before delegating. registerHooks adds the parent's hooks first and then adds these
 * hooks.
 */
package app.hook

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.m4399.module_runtime.app.hook.provider.ContentProviderStubBase
import java.lang.reflect.Method

internal class ContentProviderHook(hostContext: Context) : MethodHookBase(hostContext) {
    class CallMethodHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        override fun invokeHook(receiver: Any?, method: Method, orignalArgs: Array<Any?>?): Any? {
            val parameterTypes = method.getParameterTypes()
            val parameterSize = parameterTypes.size
            //将游戏的authority替换为实际的authority
            var gameAt: String? = ""
            for (i in 0 until parameterSize) {
                val aClass = parameterTypes[i]
                // Every String parameter is tried as an authority. When more than one resolves,
                // the last one wins in gameAt.
                if (aClass.name == "java.lang.String") {
                    val authority = orignalArgs!![i] as String?
                    val pkgManager = RemoteServiceProxies.packageManager
                    val info = pkgManager.resolveContentProvider(authority, 0)
                        ?: continue  //无法解析的参数不做替换
                    val ams = RemoteServiceProxies
                        .activityManager
                    val provider = ams.getContentProvider(null, info)
                    // The array is changed in place, so the rewritten value is what
                    // super.invokeHook passes on.
                    orignalArgs[i] = provider.authority
                    gameAt = authority
                }
                if (aClass.name == "android.os.Bundle") {
                    //将原Bundle包装并附带游戏的authority
                    val bundle = Bundle()
                    bundle.putString("gameAuthority", gameAt)
                    // The caller's original Bundle stays reachable under the key gameBundle, which
                    // may be null, while the wrapper takes its slot.
                    bundle.putBundle("gameBundle", orignalArgs!![i] as Bundle?)
                    orignalArgs[i] = bundle
                }
            }
            return super.invokeHook(receiver, method, orignalArgs)
        }

        override val hookName: String get() {
            return "call"
        }
    }

    /**
     * One class serves many provider methods. The name given to the constructor becomes hookName,
     * so each instance is registered under its own method.
     */
    class ProviderQueryHook(hostContext: Context, var methodName: String) : BaseHook(hostContext) {
        override val hookName: String get() {
            return methodName
        }

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            if (args == null) {
                return super.invokeHook(receiver, method, args)
            }
            // for-in gives no position, so idx tracks where each argument sits so that it can be
            // replaced.
            var idx = 0
            for (o in args) {
                val index = idx++
                if (o !is Uri) {
                    continue
                }
                val org = o as Uri
                val oldAuthor = org.getAuthority().toString()
                val uri = org.toString()
                PluginLogger.info("query uri: $uri")
                // Every Uri argument is rewritten, not just the first one.
                val rewriteUri = ContentProviderStubBase.buildProxyUri((org))
                args[index] = rewriteUri
                val author = rewriteUri.getAuthority()
            }
            return super.invokeHook(receiver, method, args)
        }
    }

    override fun registerHooks(hooks: MutableMap<String?, BaseHook?>) {
        // Calling the parent first means these hooks are added after the inherited ones.
        super.registerHooks(hooks)
        HookUtils.addHook(hooks, CallMethodHook(getHostContext()))
        //对以下方法参数中的uri进行重写
        HookUtils.addHook(hooks, ProviderQueryHook(getHostContext(), "query"))
        HookUtils.addHook(hooks, ProviderQueryHook(getHostContext(), "insert"))
        HookUtils.addHook(hooks, ProviderQueryHook(getHostContext(), "update"))
        HookUtils.addHook(hooks, ProviderQueryHook(getHostContext(), "delete"))
        HookUtils.addHook(hooks, ProviderQueryHook(getHostContext(), "openAssetFile"))
        HookUtils.addHook(hooks, ProviderQueryHook(getHostContext(), "getType"))
        HookUtils.addHook(hooks, ProviderQueryHook(getHostContext(), "openTypedAssetFile"))
        HookUtils.addHook(hooks, ProviderQueryHook(getHostContext(), "getStreamTypes"))
        HookUtils.addHook(hooks, ProviderQueryHook(getHostContext(), "canonicalize"))
        HookUtils.addHook(hooks, ProviderQueryHook(getHostContext(), "uncanonicalize"))
        HookUtils.addHook(hooks, ProviderQueryHook(getHostContext(), "refresh"))
        HookUtils.addHook(hooks, ProviderQueryHook(getHostContext(), "bulkInsert"))
        HookUtils.addHook(hooks, ProviderQueryHook(getHostContext(), "openFile"))
    }
}
