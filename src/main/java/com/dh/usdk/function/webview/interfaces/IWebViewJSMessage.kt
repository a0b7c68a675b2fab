/*
 * Contract for exchanging string messages: one method receives, one sends.
 */
package com.dh.usdk.function.webview.interfaces

interface IWebViewJSMessage {
    fun onMessage(data: String)
    fun send(data: String)
}
