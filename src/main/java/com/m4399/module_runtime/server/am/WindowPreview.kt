/*
 * Placeholder activity shown before a game starts. It reads a stub intent, and the game intent
 * nested inside it, from its launch intent. It paints its window with the game's window background
 * when that is usable, or with a default preview drawable otherwise. It then launches the stub
 * intent once the window gains focus. jumpedToGame limits that launch to one time, and both onStop
 * and a six-second delayed check finish the placeholder without a transition animation.
 */
package com.m4399.module_runtime.server.am

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.pm.api.AppManagerHelper
import app.hook.PluginLogger
import app.hook.ReflectUtils
import app.hook.ThemeAttributeCache

@Suppress("unused")
open class WindowPreview : Activity() {

    lateinit var stubIntent: Intent
    lateinit var gameIntent: Intent
    var jumpedToGame = false

    override fun onCreate(savedInstanceState: Bundle?) {
        val sdkVersion = Build.VERSION.SDK_INT
        PluginLogger.debug("WindowPreview_ onCreate")
        // On Android 8.0, when the app targets a later SDK, the orientation in mActivityInfo is
        // reset to unspecified through reflection before super.onCreate runs.
        if (applicationInfo.targetSdkVersion > Build.VERSION_CODES.O && sdkVersion == Build.VERSION_CODES.O) {
            val activityInfo = ReflectUtils.getFieldValue(this, "mActivityInfo") as ActivityInfo
            activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        if (sdkVersion >= Build.VERSION_CODES.P) {
            // Let the window extend into the display cutout area
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // Reassigning the attributes applies the changed cutout mode to the window.
            window.attributes = window.attributes
        }
        super.onCreate(savedInstanceState)
        // Both extras are required, and a missing one throws NullPointerException here.
        stubIntent = intent.getParcelableExtra<Intent>("EXTRA_STUB_INTENT")!!
        gameIntent = stubIntent.getParcelableExtra<Intent>("EXTRA_GAME_INTENT")!!

        val startTime = System.nanoTime()
        setGameBackground()
        PluginLogger.debug("TimeConsumed", "setGameBackground consume time ${(System.nanoTime() - startTime) / 1.0e6}ms")
        PluginLogger.debug("展示占位")

        // After six seconds the placeholder finishes itself only if it has already launched the
        // game and is still alive.
        window.decorView.postDelayed({
            if (!isFinishing && !isDestroyed && jumpedToGame) {
                finish()
                overridePendingTransition(0, 0)
            }
        }, 6000)
    }

    private fun setGameBackground() {
        val targetActivityInfo: ActivityInfo? = intent.getParcelableExtra("EXTRA_GAME_ACTIVITY_INFO")
        val windowInfo = targetActivityInfo?.let {
            ThemeAttributeCache.getWindowInfo(it, gameIntent).windowBackground
        }
        // A null background, a plain colour, a state list currently showing a colour, or a layer
        // drawable is rejected, so the default preview drawable is used instead.
        val defaultDrawable = windowInfo.takeUnless {
            it is ColorDrawable
                    || it is StateListDrawable && it.current is ColorDrawable
                    || it is LayerDrawable
        } ?: AppManagerHelper.INSTANCE.getPreviewDrawable().also {
            PluginLogger.debug("Can not get 'windowBackground' from game SplashActivity.theme, use default:$it")
        }
        window.setBackgroundDrawable(defaultDrawable)
    }

    /**
     * Each stop finishes the placeholder, for example once the launched game activity covers it.
     */
    override fun onStop() {
        PluginLogger.debug("WindowPreview_ finish")
        super.onStop()
        finish()
        overridePendingTransition(0, 0)
    }

    private fun jumpToGame() {
        if (!jumpedToGame) {
            jumpedToGame = true
            startActivity(stubIntent)
            overridePendingTransition(0, 0)
            PluginLogger.debug("$this start game $stubIntent")
        } else {
            PluginLogger.debug("$this jumpToGame true, ignore")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        PluginLogger.debug("$this onWindowFocusChanged:$hasFocus")

        if (hasFocus) {
            // The launch is posted to run after this callback returns, and jumpedToGame ignores
            // any later gains of focus.
            window.decorView.postDelayed({
                jumpToGame()
            }, 1)
        }
    }
}
