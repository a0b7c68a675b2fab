/*
 * Extends the base lifecycle contract with the views, activity, bounds and state a web view module
 * exposes to code such as the chrome and page clients. It also adds hooks for focus, back
 * handling, progress display, navigation updates, album count and theme color.
 */
package com.dh.usdk.function.webview.interfaces

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView

interface IWebViewModules : IWebViewBase {

    val full: Boolean?
    val rootView: ViewGroup?
    val boardHeight: Int
    val webView: WebView?
    val iMessage: IWebViewMessage?
    val close: ImageView?
    val ori: Int
    val activity: Activity?
    val webViewRect: Rect

    fun requestFocus()

    fun setCanGoBack(canBack: Boolean)

    fun setBackAction(webBack: Boolean)

    fun setWebProgress(progress: Int)

    val webProgressView: View?

    fun updateNav()

    fun updateAlbumMaxCount(maxCount: Int)

    fun setThemeColor(color: String)
}
