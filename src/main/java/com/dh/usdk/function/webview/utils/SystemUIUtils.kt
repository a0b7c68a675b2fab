package com.dh.usdk.function.webview.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import com.dhu.function.webview.R

/**
 * System bar helpers: bar sizes and colours, screen height and immersive mode.
 */
object SystemUIUtils {

    fun getNavigationBarHeight(activity: Activity): Int {
        val id = activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    /** Full screen height in pixels, system bars included. */
    fun getScreenPxHeight(context: Context): Int {
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        return metrics.heightPixels
    }

    fun hideSystemUI(activity: Activity) {
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /** The colour a "#rrggbb" (or "#aarrggbb") text names; an empty or bad text gives R.color.webView_navBar. */
    fun getColor(activity: Activity, color: String): Int {
        return try {
            Color.parseColor(color)
        } catch (e: RuntimeException) {
            activity.resources.getColor(R.color.webView_navBar)
        }
    }

    fun setSystemsBarColor(activity: Activity, color: String) {
        activity.window.statusBarColor = getColor(activity, color)
        activity.window.navigationBarColor = getColor(activity, color)
    }
}
