/*
 * Intercepts content-provider and permission calls so that a hosted app's providers resolve
 * through stub providers running in the host. registerHooks puts one BaseHook per intercepted
 * method into the given map. Each hook either rewrites its arguments and passes them to
 * super.invokeHook, or returns an answer itself. getContentProvider is the main path: it resolves
 * the real provider through the runtime's package manager and asks a host stub for that provider's
 * binder. installProvider then places a proxied copy of that binder into the holder the system
 * returned.
 */
package app.hook

import android.content.Context
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IInterface

import com.m4399.module_runtime.app.hook.provider.ContentProviderStubBase
import com.m4399.module_runtime.server.ServiceManagerProvider

import java.lang.reflect.Method

class ProviderHook(hostContext: Context) : HookBase2(hostContext) {
    class GetContentProviderHook(hostContext: Context) : BaseHook(hostContext) {
        override val hookName = "getContentProvider"

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            PluginLogger.debug("getContentProvider: ${args.arrayToString()}")
            if (args != null) {
                for (i in args.indices) {
                    val arg = args[i]
                    if (arg is String) {
                        // Any String argument for which CompatManager reports missing permissions
                        // is replaced with the host's empty proxy authority. This happens before
                        // the authority is read below, so those calls end up at the proxy.
                        CompatManager.runIfPermissionsMissing(arg) {
                            args[i] = AppContextHolder.packageName + ".proxyEmptyProviders"
                        }
                    }
                }
            }
            // Above API 28 (or its preview) the calling package comes before the authority
            val sdkAboveP = Build.VERSION.SDK_INT > 28 ||
                (Build.VERSION.SDK_INT == 28 && VersionCheck.previewSdkInt() > 0)
            // Example: on API 29 the authority is at index 2 and the calling package is at index
            // 1; on API 27 the authority is at index 1.
            val index = 1 + if (sdkAboveP) {
                1
            } else {
                0
            }
            val authority = args!![index].toString()
            // Authorities that already belong to stubs or plugins are passed to the real call
            // unchanged.
            if (StubSelector.isStubAuthority(authority) || ProcessManager.isPluginAuthority(authority) || ServiceManagerProvider.isPluginAuthority(
                    authority
                )
            ) {
                return super.invokeHook(receiver, method, args)
            }
            // The authority is mapped through PackageNameRewriter before the lookup; the cast
            // requires the result to be a String.
            val rewritten = PackageNameRewriter.rewriteArgument(authority) as String
            if (sdkAboveP && args[index - 1] is String) {
                // The caller-package argument is replaced with the host's own package name, but
                // only when that slot holds a String.
                args[index - 1] = context.packageName
            }
            val conn = RemoteServiceProxies
            val resolveInfo = conn.packageManager.resolveContentProvider(rewritten, 0L)
            PluginLogger.debug("resolveContentProvider: $resolveInfo")
            if (resolveInfo != null) {
                // The activity manager returns stub provider info. Its authority replaces the
                // requested one, so the system call below targets the stub.
                val info = conn.activityManager.getContentProvider(null, resolveInfo)
                args[index] = info.authority
                val invoked = super.invokeHook(receiver, method, args)
                if (invoked != null) {
                    val extra = Bundle()
                    extra.putParcelable("EXTRA_STUB_PROVIDER_INFO", info)
                    extra.putParcelable("EXTRA_GAME_PROVIDER_INFO", resolveInfo)
                    val uri = Uri.Builder().apply {
                        scheme("content")
                        authority(info.authority)
                    }
                    PluginLogger.info(BaseHook.Companion.tag,"authority: " + info.authority + " -- " + resolveInfo.authority + " -- builder: " + uri.build() + "")
                    // Through call, the stub is asked to return the binder of the provider that
                    // the two ProviderInfo extras describe.
                    val retBundle = context.contentResolver.call(
                        uri.build(),
                        "content_provider_call_function",
                        "",
                        extra
                    )
                    val binder = retBundle?.getBinder("provider")
                    PluginLogger.info(BaseHook.Companion.tag,"binder : " + binder + "")
                    if (binder != null) {
                        val provider = BinderInterfaces.asInterface(binder)
                        ProviderHook.Companion.installProvider(invoked, provider, resolveInfo)
                        return invoked
                    }
                }
                // If the system call returns null or the stub sends back no binder, the caller
                // receives null and any holder it got is dropped.
                return null
            }
            // Authorities the package manager cannot resolve still go to the system. Any holder
            // returned has its provider wrapped, while its info stays unchanged.
            val invoked = super.invokeHook(receiver, method, args)
            if (invoked != null) {
                ProviderHook.Companion.installProvider(invoked, null, null)
            }
            return invoked
        }
    }

    class RefContentProviderHook(hostContext: Context) : BaseHook(hostContext) {
        override val hookName = "refContentProvider"

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            if (args!![0] == null) {
                // A null first argument is answered with false without calling through.
                return false
            }
            return super.invokeHook(receiver, method, args)
        }
    }

    class RemoveContentProviderHook(hostContext: Context) : BaseHook(hostContext) {
        override val hookName = "removeContentProvider"

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            if (args!![0] == null) {
                return null
            }
            return super.invokeHook(receiver, method, args)
        }
    }

    class CheckUriPermissionHook(hostContext: Context) : BaseHook(hostContext) {
        override val hookName = "checkUriPermission"

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            // Every URI permission check returns 0, the value of
            // PackageManager.PERMISSION_GRANTED, without calling through.
            return 0
        }
    }

    class GrantUriPermissionHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        override val hookName = "grantUriPermission"

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            val arg2 = args!!.get(2)
            if (arg2 is Uri) {
                // Only a Uri in the third argument is converted to the proxy form before the
                // spoofing superclass handles the call.
                args[2] = ContentProviderStubBase.buildProxyUri(arg2)
            }
            return super.invokeHook(receiver, method, args)
        }
    }

    class CheckPermissionHook(hostContext: Context) : BaseHook(hostContext) {
        override val hookName = "checkPermission"

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            val permission = args!![0] as String?
            if (permission != null) {
                // CompatManager decides the result and receives the real call as a lambda.
                return CompatManager.hookPermissionCheck(permission) {
                    super.invokeHook(
                        receiver,
                        method,
                        args
                    )
                }
            }
            // A null permission name returns -1, which is PackageManager.PERMISSION_DENIED.
            return -1
        }
    }

    open class ProviderMimeTypeHook(hostContext: Context) : BaseHook(hostContext) {
        override val hookName = "getProviderMimeType"

        override fun invokeHook(receiver: Any?, method: Method, args: Array<Any?>?): Any? {
            // The first argument must be a Uri; any other type throws ClassCastException.
            args!![0] = PackageNameRewriter.rewriteUri(args[0] as Uri)
            return super.invokeHook(receiver, method, args)
        }
    }

    class ProviderMimeTypeAsyncHook(hostContext: Context) : ProviderMimeTypeHook(hostContext) {
        /**
         * Inherits the Uri rewrite unchanged; only the intercepted method name is different.
         */
        override val hookName = "getProviderMimeTypeAsync"
    }

    /**
     * Creates one hook instance per intercepted method, and all of them share the host context.
     */
    override fun registerHooks(hooks: Map<String?, BaseHook?>) {
        HookMapHelper.addHook(hooks, GetContentProviderHook(context))
        HookMapHelper.addHook(hooks, RefContentProviderHook(context))
        HookMapHelper.addHook(hooks, RemoveContentProviderHook(context))
        HookMapHelper.addHook(hooks, CheckUriPermissionHook(context))
        HookMapHelper.addHook(hooks, GrantUriPermissionHook(context))
        HookMapHelper.addHook(hooks, CheckPermissionHook(context))
        HookMapHelper.addHook(hooks, ProviderMimeTypeHook(context))
        HookMapHelper.addHook(hooks, ProviderMimeTypeAsyncHook(context))
    }

    companion object {
        fun installProvider(
            contentProviderHolder: Any,
            provider: IInterface?,
            info: ProviderInfo?
        ) {
            val hookPrd: IInterface?
            // From API 26 (or the 25 preview) the holder is a standalone class
            if (Build.VERSION.SDK_INT > 25 ||
                (Build.VERSION.SDK_INT == 25 && VersionCheck.previewSdkInt() > 0)
            ) {
                // On API 26 and above the holder is read through ContentProviderHolderWrapper; on
                // older versions it is read through ContentProviderHolderRef. Both branches
                // perform the same steps.
                val holder = TypeConverter.decode(
                    ContentProviderHolderWrapper::class.java, contentProviderHolder
                ) as ContentProviderHolderWrapper
                // A provider passed in takes priority over the one already in the holder. If both
                // are null, the holder's provider is left as it is.
                hookPrd = provider ?: holder.provider
                if (hookPrd != null) {
                    holder.provider = createStubProvider(AppContextHolder.context, hookPrd)
                }
                // The holder's info is overwritten only when a ProviderInfo is supplied.
                info?.let {
                    holder.info = info
                }
            } else {
                val holder = TypeConverter.decode(
                    IActivityManagerRef.ContentProviderHolderRef::class.java, contentProviderHolder
                ) as IActivityManagerRef.ContentProviderHolderRef
                hookPrd = provider ?: holder.provider
                if (hookPrd != null) {
                    holder.provider = createStubProvider(AppContextHolder.context, hookPrd)
                }
                info?.let {
                    holder.info = info
                }
            }
        }

        /**
         * Wraps the provider in ObjectHookImpl's proxy so that its calls pass through
         * SystemHookRegistry.
         */
        fun createStubProvider(hostContext: Context, resultProvider: Any): IInterface {
            val objectHook = ObjectHookImpl(hostContext, resultProvider)
            objectHook.addHook(SystemHookRegistry(hostContext))
            return objectHook.proxy as IInterface
        }

        /**
         * Works like createStubProvider, except that calls pass through ContentProviderHook.
         */
        fun createAsyncStubProvider(hostContext: Context, resultProvider: Any): IInterface {
            val objectHook = ObjectHookImpl(hostContext, resultProvider)
            objectHook.addHook(ContentProviderHook(hostContext))
            return objectHook.proxy as IInterface
        }
    }
}
