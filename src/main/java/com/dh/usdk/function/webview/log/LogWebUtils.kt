/*
 * Logging wrapper that writes under one fixed tag; info, warning and error always log, while debug
 * output appears only when isDebug is true.
 */
package com.dh.usdk.function.webview.log

import android.util.Log

private const val TAG = "dh_webView"

object LogWebUtils {

    var isDebug = false

    @JvmStatic
    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    @JvmStatic
    fun d(msg: String) {
        if (isDebug) {
            Log.d(TAG, msg)
        }
    }

    @JvmStatic
    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    @JvmStatic
    fun w(msg: String) {
        Log.w(TAG, msg)
    }
}
