/*
 * Routes a WebView's navigation and tracks whether the main-frame load failed, reporting the
 * outcome through the host's iMessage listener. http and https links load in the same WebView,
 * uniwebview: links deliver a Base64 payload as a message, and other schemes open an external
 * activity. The SSL, network and HTTP error callbacks only record failure state. onPageFinished
 * then reports either a finish or an error and resets that state for the next page.
 */
package com.dh.usdk.function.webview

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import com.dh.usdk.function.webview.bean.DhWebPageErrorMsg
import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.function.webview.utils.Base64Util

class DhWebViewClient : WebViewClient {
    var webViewModules: IWebViewModules? = null
    /**
     * Set by any SSL error, and read and cleared in onPageFinished.
     */
    private var sslError = false
    private var webLoadSuccess = true
    /**
     * Mutated in place by the error callbacks; fields hold whatever the last main-frame error
     * wrote.
     */
    var errMsg = DhWebPageErrorMsg()

    constructor()

    constructor(dhWebView: IWebViewModules) {
        this.webViewModules = dhWebView
    }

    /**
     * Run after every finish report so one page's errors do not fail the next one; onPageStarted
     * does not reset.
     */
    private fun webStateReset() {
        webLoadSuccess = true
        sslError = false
        errMsg.code = 0
        errMsg.url = ""
        errMsg.msg = ""
    }

    /**
     * 网页开始加载
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        LogWebUtils.d("onPageStarted=========url:$url")
        super.onPageStarted(view, url, favicon)
        webViewModules?.iMessage?.OnPageStart(url)
    }

    /**
     * 需要网址可跳转路由时
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Below API 21, or with a null URL, the base class decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (url != null) {
                LogWebUtils.d("shouldOverrideUrlLoading=========url:$url")
                try {
                    if (url.startsWith("http:") || url.startsWith("https:")) { //处理网页中的跳转网址
                        view?.loadUrl(url)
                    } else if (url.startsWith("uniwebview:")) { //处理网页内部的消息传递
                        val messageArray = url.split("//") //以//分隔
                        webViewModules?.iMessage?.OnMessageReceived(
                            Base64Util.decodeBase64(
                                messageArray[1].trim())
                        )
                    } else {
                        // component and selector are cleared so the intent can resolve only
                        // through its action, data and browsable category.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        intent.flags =
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        webViewModules?.activity?.startActivity(intent)
                    }
                } catch (ignore: Exception) {
                }
                // True for every non-null URL, even when the handling above threw.
                return true
            }
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        LogWebUtils.d("onPageFinished: url=$url")
        webViewModules?.updateNav()
        super.onPageFinished(view, url)
        // Exactly one of OnPageFinish or OnPageError fires per finished page.
        if (!sslError && webLoadSuccess) {
            LogWebUtils.d("OnPageFinish: url=$url")
            webViewModules?.iMessage?.OnPageFinish(url)
        } else {
            LogWebUtils.d("OnPageError: url=" + errMsg.url + " code=" + errMsg.code + " msg=" + errMsg.msg)
            webViewModules?.iMessage?.OnPageError(errMsg.url, errMsg.code, errMsg.msg)
        }
        webStateReset()
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        LogWebUtils.d("onReceivedSslError")
        // A null error still fails the page but leaves errMsg as it was.
        if (error == null) {
            sslError = true
        } else {
            // Every SSL error fails the page, since the base class cancels the load below.
            sslError = true
            errMsg.msg = error.toString()
            errMsg.url = error.url
            LogWebUtils.d("onReceivedSslError: url=" + errMsg.url)
            LogWebUtils.d("onReceivedSslError: msg=" + errMsg.msg)
        }
        super.onReceivedSslError(view, handler, error)
    }

    /**
     * Only main-frame failures change state; subresource errors are logged and passed on.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        LogWebUtils.d("onReceivedError: url=" + request?.url)
        LogWebUtils.d("onReceivedError: errorCode=" + error?.errorCode)
        if (request != null && error != null) {
            if (request.isForMainFrame) {
                webLoadSuccess = false
                errMsg.msg = error.toString()
                errMsg.url = request.url.toString()
                errMsg.code = error.errorCode
            }
        }
        super.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // Before API 21 the HTTP error is neither logged nor recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogWebUtils.d("onReceivedHttpError: url=" + request?.url)
            if (errorResponse != null && request != null) {
                if (request.isForMainFrame) {
                    // The HTTP status, for example 404, becomes the code reported by OnPageError
                    // unless a later error overwrites it.
                    errMsg.code = errorResponse.statusCode
                    errMsg.url = request.url.toString()
                    errMsg.msg = errorResponse.reasonPhrase
                    webLoadSuccess = false
                    LogWebUtils.d("onReceivedHttpError: statusCode=" + errorResponse.statusCode)
                }
            }
        }
        super.onReceivedHttpError(view, request, errorResponse)
    }
}
