/*
 * A WebView that keeps references to the clients set on it so that callers can reach them later.
 * updateMaxAlbum passes the count on only when the chrome client is a DhWebChromeClient, and
 * otherwise does nothing.
 */
package com.dh.usdk.function.webview.viewcontainer

import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dh.usdk.function.webview.DhWebChromeClient

internal class DhWebView(context: Context) : WebView(context) {
    var chromeClient: WebChromeClient? = null
    var client: WebViewClient? = null
    override fun setWebChromeClient(client: WebChromeClient?) {
        super.setWebChromeClient(client)
        chromeClient = client
    }

    override fun setWebViewClient(client: WebViewClient) {
        super.setWebViewClient(client)
        this.client = client
    }

    fun updateMaxAlbum(maxCount: Int) {
        if (chromeClient is DhWebChromeClient) {
            (chromeClient as DhWebChromeClient).albumMaxCount = maxCount
        }
    }
}
