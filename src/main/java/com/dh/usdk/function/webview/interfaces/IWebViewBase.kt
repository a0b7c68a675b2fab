/*
 * Lifecycle and navigation contract: load, create, show, hide, stop, destroy, and back, forward or
 * refresh.
 */
package com.dh.usdk.function.webview.interfaces

interface IWebViewBase {
    // base
    fun load(url: String?)
    fun create()

    fun hide()

    fun show(hideNavigationBar: Boolean)

    fun show() //webview显示

    fun stop()

    fun destroy()

    // 页面操作
    fun goForward() //网页前进

    fun goBack()

    fun refresh()
}
