package com.dh.usdk.function.webview.baseview

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout

import com.dh.usdk.function.webview.log.LogWebUtils

/**
 * Black full-screen container that consumes clicks so they don't reach the views below it.
 */
class FullscreenView(context: Context) : FrameLayout(context) {
    init {
        setBackgroundColor(Color.BLACK)
        setOnClickListener { view: View? -> LogWebUtils.d( "FullscreenView OnClickListener") }
    }
}
