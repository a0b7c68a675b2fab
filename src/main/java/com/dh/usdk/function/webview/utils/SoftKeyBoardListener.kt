package com.dh.usdk.function.webview.utils

import android.app.Activity

/**
 * Soft keyboard listener for a whole activity, measured by a KeyboardPopWindow shown once the
 * activity's window is attached.
 */
object SoftKeyBoardListener {

    interface OnSoftKeyBoardChangeListener {
        fun keyBoardShow(height: Int)
        fun keyBoardHide(height: Int)
    }

    fun setListener(activity: Activity, orientation: Int, listener: OnSoftKeyBoardChangeListener) {
        val pop = KeyboardPopWindow(activity, orientation)
        pop.windowStateListener = { height ->
            if (height > 0) listener.keyBoardShow(height) else listener.keyBoardHide(height)
        }
        activity.window.decorView.post { if (!activity.isFinishing) pop.show() }
    }
}
