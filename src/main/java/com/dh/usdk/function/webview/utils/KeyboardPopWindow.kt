/*
 * Measures the soft keyboard's height with a zero-width, full-height popup over the activity's
 * decor view, whose window resizes when the keyboard appears. On each global layout, the bottom of
 * the visible frame is subtracted from the screen height read at construction, and the result (or
 * 0) goes to windowStateListener. The popup registers itself for application lifecycle callbacks
 * so that it re-measures when its activity resumes and unregisters when that activity is
 * destroyed. show() attaches the layout listener and close() removes it before dismissing.
 */
package com.dh.usdk.function.webview.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow

import com.dh.usdk.function.webview.log.LogWebUtils

/**
 * orientation is compared with ActivityInfo screen-orientation constants, and layouts seen in the
 * other orientation are ignored.
 */
class KeyboardPopWindow(
    private val activity: Activity,
    var orientation: Int
) : PopupWindow(activity), ViewTreeObserver.OnGlobalLayoutListener,
    Application.ActivityLifecycleCallbacks {

    /**
     * Created in init and never cleared, which is what the !! uses below rely on.
     */
    private var keyboardView: View? = null

    /** 记录最大屏幕高度 **/
    private var maxHeight = 0

    /** 记录键盘状态 **/
    var windowStateListener: ((keyboardHeight: Int) -> Unit)? = null

    init {
        keyboardView = View(activity)
        contentView = keyboardView
        softInputMode =
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        inputMethodMode = INPUT_METHOD_NEEDED

        // Zero width keeps the popup invisible, while full height lets its frame follow the
        // keyboard.
        width = 0
        height = ViewGroup.LayoutParams.MATCH_PARENT
        keyboardView?.systemUiVisibility = 8

        activity.application.registerActivityLifecycleCallbacks(this)
        maxHeight = SystemUIUtils.getScreenPxHeight(activity.applicationContext)
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun addOnGlobalLayoutListener(
        viewTreeObserver: ViewTreeObserver,
        onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    ) {
        viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun removeOnGlobalLayoutListener(
        viewTreeObserver: ViewTreeObserver,
        onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
    ) {
        viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    /**
     * 显示
     */
    fun show() {
        // Prevents a second showAtLocation and a duplicate layout listener.
        if (isShowing) {
            return
        }
        //需要设置一个颜色
        setBackgroundDrawable(
            ColorDrawable(Color.BLACK)
        )
        showAtLocation(
            activity.window.decorView,
            Gravity.NO_GRAVITY, 0, 0
        )
        //只要弹出键盘 整个布局都会有变化 所以在整个布局中添加一个布局监听事件
        update()
        val viewTreeObserver = keyboardView!!.viewTreeObserver
        addOnGlobalLayoutListener(viewTreeObserver, this)
    }

    /**
     * 关闭
     */
    fun close() {
        val viewTreeObserver = keyboardView?.viewTreeObserver
        if (viewTreeObserver != null) {
            removeOnGlobalLayoutListener(viewTreeObserver, this)
        }
        dismiss()
    }

    fun onResume() {
        onGlobalLayout()
    }

    override fun onGlobalLayout() {
        // Example: orientation is SCREEN_ORIENTATION_LANDSCAPE while the device is in portrait, so
        // no height is reported.
        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT && orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            return
        }
        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            return
        }
        LogWebUtils.i("onGlobalLayout $maxHeight")


        val rect = Rect()
        //获取当前界面可视部分
        keyboardView!!.getWindowVisibleDisplayFrame(rect)
        // Example: maxHeight 2400 and rect.bottom 1500 give 900, which is reported; rect.bottom
        // 2300 gives 100, which is reported as 0.
        val keyboardHeight = maxHeight - rect.bottom
        LogWebUtils.i("onGlobalLayout $rect $keyboardHeight")
        //大于300表示弹出键盘了
        if (keyboardHeight > 300) {
            windowStateListener?.invoke(keyboardHeight)
        } else {
            windowStateListener?.invoke(0)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        // Callbacks fire for every activity, so only the owning one triggers a re-measure.
        if (this.activity == activity) onResume()
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        // The owning activity is gone: the application lets go of this popup, and so of the activity.
        if (this.activity == activity) activity.application.unregisterActivityLifecycleCallbacks(this)
    }
}
