/*
 * Process-wide singleton that tracks open web view helpers in the order they were added. The back
 * key closes the most recently added helper whose container is showing.
 */
package com.dh.usdk.function.webview.manager

import android.app.Activity
import android.view.KeyEvent

import com.dh.usdk.function.webview.viewcontainer.DhWebViewContainer

import java.util.Vector

class DhWebViewManager {
    companion object {
        @JvmStatic
        fun getInstance() = Holder.holder
    }

    object Holder {
        val holder = DhWebViewManager()
    }
    private val viewVector = Vector<DhWebViewHelper>()
    /**
     * When true, every back key press is consumed without closing anything.
     */
    var stopBack  = false;

    fun addHelper(webViewHelper: DhWebViewHelper) {
        viewVector.add(webViewHelper)
    }

    fun removeHelper(webViewHelper: DhWebViewHelper) {
        viewVector.remove(webViewHelper)
    }

    fun onKeyDown(activity: Activity, keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && keyCode == KeyEvent.KEYCODE_BACK) {
            if (stopBack){
                return true
            }
            // Walks from the newest helper to the oldest; with helpers A, B, C where C is hidden
            // and B is showing, B is destroyed and A is untouched.
            var i = viewVector.size - 1
            while (i >= 0) {
                val helper = viewVector[i]
                val webViewLayout: DhWebViewContainer? = helper.webView
                if (webViewLayout != null) {
                    if (webViewLayout.isShowing) {
                        helper.destroy()
                        return true
                    }
                }
                i--
            }
        }
        // Returning false lets the caller handle the key; this covers non-back keys, a null event,
        // and the case where no helper is showing.
        return false
    }
}
