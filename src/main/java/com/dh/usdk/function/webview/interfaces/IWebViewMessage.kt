/*
 * Callback contract reporting page start, finish, error and progress, plus hide, destroy, incoming
 * messages and function calls.
 */
package com.dh.usdk.function.webview.interfaces

interface IWebViewMessage {
    fun OnPageStart(url: String?)
    fun OnPageFinish(url: String?)
    fun OnPageError(url: String, code: Int, message: String?)
    fun OnPageProgressChanged(url: String?, progress: Float)
    fun OnHide()
    fun OnDestroy()
    fun OnMessageReceived(data: String?)
    fun OnJsFuncCall(data: String?)
}
