/*
 * Lets processes talk to each other through a ContentProvider. The companion functions pack a
 * Bundle and call "init" or "attach" on the provider at a given authority through the host
 * context's content resolver. The `call` override receives those requests, plus the plugin
 * methods, and dispatches on the method name. "init" and "attach" both shift the previous
 * GameRuntime.serverPid into GameRuntime.serverUid before storing the new pid. "init" uses that
 * pair to decide whether services must be reconnected.
 */
package com.m4399.module_runtime.app

import android.net.Uri
import android.os.Bundle
import android.os.Process

import com.m4399.module_runtime.util.EventNotifyUtil

import app.hook.AdPluginManager
import app.hook.AppMonitor
import app.hook.AppRuntime
import app.hook.BaseProvider
import app.hook.CompatManager
import app.hook.GameRuntime
import app.hook.PluginLogger
import app.hook.RemoteServiceProxies
import app.hook.runOnMainThreadWithResult
import app.hook.safeCall

open class GameInitProvider : BaseProvider() {
    companion object {
        const val PARAM_PKG: String = "packageName"
        const val PARAM_PN: String = "processName"
        const val PARAM_PID: String = "processPid"

        /**
         * processName defaults to pkg. startParam is merged last, so any of its keys named like
         * PARAM_PKG, PARAM_PN or PARAM_PID replace the values put just before.
         */
        fun init(authority: String, pkg:String = "", processName : String = pkg, pid : Int, startParam: Bundle): Bundle {
            val bundle = Bundle()
            bundle.putString(PARAM_PKG, pkg)
            bundle.putString(PARAM_PN, processName)
            bundle.putInt(PARAM_PID, pid)
            bundle.putAll(startParam)

            val resolver = AppRuntime.hostContext.contentResolver
            return resolver.safeCall(Uri.parse("content://$authority"), "init", "", bundle)
        }

        /**
         * Sends only the pid, under the "attach" method with an empty arg.
         */
        fun attach(authority: String, pid:Int): Bundle {
            val bundle = Bundle()
            bundle.putInt(PARAM_PID, pid)
            val resolver = AppRuntime.hostContext.contentResolver
            return resolver.safeCall(Uri.parse("content://$authority"), "attach", "", bundle)
        }


        /**
         * Reconnects services in the current process directly, with no provider call.
         */
        fun attach() {
            GameRuntime.reconnectServices()
        }
    }


    /**
     * Starts from an empty result Bundle. Only "init" and "attach" add a "msg" entry, so every
     * other method, including unknown ones, gets an empty Bundle back.
     */
    override fun call(
        method: String,
        arg: String?,
        extras: Bundle?,
    ): Bundle? {

        extras?.get("test")

        val result = Bundle()

        when (method) {
            "pluginInit" -> {

                PluginLogger.info("GameInitProvider:call pluginInit ${AppMonitor.processName} -- ${Process.myPid()}")

                // Both keys are required; a missing one throws at the `!!`.
                val gamePkg = extras!!.getString("KEY_GAME_PKG")!!
                val authority = extras.getString("KEY_GAME_STUB_AUTH")!!

                //初始化
                val appContext = AppRuntime.hostContext
                // The plugin package name is passed as both the package and the process name.
                GameRuntime.initApplication(
                    appContext,
                    RemoteServiceProxies.pluginManager.pluginPkgName,
                    RemoteServiceProxies.pluginManager.pluginPkgName
                )

                AdPluginManager.initPluginDefaults()
                AdPluginManager.handleUri(authority)

                // commit() writes synchronously, so both values are saved before the completion
                // log.
                val editor = AdPluginManager.prefs.edit()
                editor.putString("KEY_GAME_PKG", gamePkg)
                editor.putString("KEY_GAME_STUB_AUTH", authority)
                editor.commit()

                PluginLogger.info("GameInitProvider:call pluginInit complete")
            }

            "pluginCallback"->{
                // The arg is required and names the event to run.
                EventNotifyUtil.execEvent(arg!!)
            }

            "init" -> {
                // 记录旧的服务端pid，再保存新的pid
                GameRuntime.serverUid = GameRuntime.serverPid
                // The old pid must be copied before the overwrite, or the server-change check
                // below would lose it. A missing PARAM_PID yields 0.
                GameRuntime.serverPid = extras!!.getInt(PARAM_PID)

                // The flag changes only when the key is present; otherwise the earlier value
                // stays.
                if (extras.containsKey("KEY_AD_START_FROM_HOST_MODE")) {
                    AdPluginManager.isStartedFlag =
                        extras.getBoolean("KEY_AD_START_FROM_HOST_MODE")
                    PluginLogger.info("GameInitProvider:call isStartFromHostRun ${AdPluginManager.isStartedFlag}")
                }

                PluginLogger.info("接收到Provider调用请求, method:$method, arg:$arg, extras:$extras")

                // 初始化
                val pkg = extras.getString(PARAM_PKG)!!
                // A missing process name falls back to the package name.
                val pn = extras.getString(PARAM_PN) ?: pkg

                // Skipped for an empty package or when CompatManager.isLebianProcess matches the
                // process name.
                if (pkg.isNotEmpty() && !CompatManager.isLebianProcess(pn)) {
                    runOnMainThreadWithResult {
                        PluginLogger.logTagged("GameInitProvider initApplication on main thread from provider pre init")
                        GameRuntime.initApplication(AppRuntime.hostContext, pkg, pn)
                    }
                }
                // 服务端进程已更换，重新attach
                if (GameRuntime.serverUid != GameRuntime.serverPid && GameRuntime.serverUid > 0) {
                    PluginLogger.logTagged("oldServerPid:${GameRuntime.serverUid}, newServerPid:${GameRuntime.serverPid}, attach")
                    GameRuntime.reconnectServices()
                }

                result.putString("msg", "init success, pid:${Process.myPid()}")

            }
            "attach" -> {
                // Unlike "init", "attach" reconnects without checking whether the pid changed.
                GameRuntime.serverUid = GameRuntime.serverPid
                GameRuntime.serverPid = extras!!.getInt(PARAM_PID)
                PluginLogger.info("接收到Provider调用请求, method:$method, arg:$arg, extras:$extras")
                GameRuntime.reconnectServices()
                result.putString("msg", "attach success, pid:${Process.myPid()}")
            }
            "pluginStart" -> {
                PluginLogger.info("GameInitProvider:call pluginStart $arg  ${Process.myPid()}")
                // The arg is required here.
                AdPluginManager.setGameStartAuth(arg!!)

            }

            else -> {}
        }
        return result
    }
}
