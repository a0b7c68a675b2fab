/*
 * Prepares a web view for a module by enabling script and DOM storage, registering a script
 * bridge, installing chrome and page clients, and sending downloads to DownLoadUtils. A separate
 * call, loadWebView, applies attribute values and then loads the URL. A third helper shares a link
 * through the system chooser.
 */
package com.dh.usdk.function.webview.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.webkit.WebView

import com.dh.usdk.function.webview.DhWebChromeClient
import com.dh.usdk.function.webview.DhWebViewClient
import com.dh.usdk.function.webview.bean.DhWebAttributes
import com.dh.usdk.function.webview.bridge.DhWebViewBridge
import com.dh.usdk.function.webview.downloadsupport.DownLoadUtils
import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object DhWebViewUtil {
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun initWebView(
        weView: WebView?,
        jsMessage: DhWebViewBridge,
        module: IWebViewModules
    ) {
        // Every step is skipped when the view is null, because each call goes through a safe call.
        weView?.settings?.apply {

            setJavaScriptEnabled(true)

            setDomStorageEnabled(true)
            setAllowContentAccess(true)
        }

        // Page script reaches jsMessage through a global object named DhWebViewBridge.
        weView?.addJavascriptInterface(jsMessage, "DhWebViewBridge")
        weView?.webChromeClient = DhWebChromeClient(module)
        weView?.setDownloadListener { url, useragent, contentDispotion, mimetype, contentlength ->
            LogWebUtils.i("Download:$url")
            LogWebUtils.i("Download:$useragent")
            LogWebUtils.i("Download:$contentDispotion")
            LogWebUtils.i("Download:$mimetype")
            LogWebUtils.i("Download:$contentlength")
            // Without an activity the download is only logged; with one it is handed off and the
            // view goes back one page in its history.
            val activity = module.activity
            if (activity != null) {
                DownLoadUtils.downLoadBySystem(activity, url, contentDispotion, mimetype)
                weView.goBack()
            }
        }
        weView?.webViewClient = DhWebViewClient(module)
    }



    fun localShareStart(activity: Activity, url: String) {
        LogWebUtils.i("调用本地分享 ....")
        // Posts to the main dispatcher so the chooser starts on the UI thread even when this is
        // called from another thread.
        GlobalScope.launch(Dispatchers.Main) {
            val intent = Intent()
            intent.putExtra(Intent.EXTRA_TEXT, url)
            intent.type = "text/plain"
            intent.action = Intent.ACTION_SEND;
            activity.startActivityForResult(Intent.createChooser(intent, ""), 0x1234)
        }
    }

    fun loadWebView(
        webAttr: DhWebAttributes,
        weView: WebView?
    ) {
        LogWebUtils.i("load: ${System.identityHashCode(webAttr.loadUrl)}")
        LogWebUtils.i("load: ${webAttr.loadUrl}")

        weView?.settings?.apply {
            // The float font size is truncated, so 15.9 becomes 15.
            defaultFontSize = webAttr.defaultFontSize.toInt()
            setSupportZoom(webAttr.zoomable)
            userAgentString = webAttr.userAgent
        }
        // Settings are applied before loadUrl so the first request already uses the given user
        // agent, zoom and font size.
        weView?.loadUrl(webAttr.loadUrl)
    }
}
