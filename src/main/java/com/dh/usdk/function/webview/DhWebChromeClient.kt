/*
 * Hosts a WebView's chrome callbacks: it opens the album picker for file choosers, shows and hides
 * fullscreen custom views, and mirrors load progress onto the host's progress bar and close
 * button. All state is reached through the IWebViewModules passed to the second constructor, and
 * with the no-argument constructor every callback that reads it does nothing beyond logging and
 * calling the base class. A fullscreen session starts in onShowCustomView, which wraps the view in
 * a FullscreenView laid over the activity's decor view and blocks back navigation. It ends in
 * onHideCustomView, which undoes both and then notifies WebView's callback.
 */
package com.dh.usdk.function.webview

import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.dh.usdk.function.webview.baseview.FullscreenView
import com.dh.usdk.function.webview.bridge.FileChooserBridge
import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.function.webview.manager.DhWebViewManager
import com.dh.usdk.function.webview.utils.SystemUIUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DhWebChromeClient : WebChromeClient {
    private var playView: View? = null
    private var fileChooserBridge: FileChooserBridge? = null
    private var customViewCallback: CustomViewCallback? = null
    private var fullView: FullscreenView? = null
    private var navigationHeight = 0
    /**
     * Passed unchanged to the bridge's openAlbum on every file chooser request.
     */
    var albumMaxCount = -1
    var webViewModules: IWebViewModules? = null

    constructor()

    constructor(dhWebView: IWebViewModules) {
        webViewModules = dhWebView
        // The bridge exists only if an activity is present at construction. Otherwise file chooser
        // requests are answered with null at once.
        fileChooserBridge = webViewModules?.activity?.let { FileChooserBridge(it, webViewModules!!) }
    }

    /**
     * 打开相册
     * @param webView     WebView
     * @param filePathCallback 返回回调数据
     * @param fileChooserParams 相册选择参数
     * @return     总是返回 true
     */
    override fun onShowFileChooser(
        webView: WebView?, filePathCallback: ValueCallback<Array<Uri>?>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        LogWebUtils.i("onShowFileChooser()")
        fileChooserBridge?.openAlbum(albumMaxCount, filePathCallback) ?: filePathCallback?.onReceiveValue(null)
        // Returning true tells WebView the callback belongs to this client.
        return true
    }

    /**
     * 视频加载时显示的视图
     * @return View
     */
    override fun getVideoLoadingProgressView(): View? {
        LogWebUtils.i("getVideoLoadingProgressView()")
        return super.getVideoLoadingProgressView()
    }

    /**
     * 接收当前加载进度变化
     * @param   newProgress    当前进度
     */
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        LogWebUtils.i("onProgressChanged:$newProgress")
        // Runs on the caller's thread before the UI work below is posted, so the listener hears
        // progress first.
        webViewModules?.iMessage?.OnPageProgressChanged(view?.url, newProgress.toFloat())
        // Visibility and focus changes are posted to the main thread through GlobalScope, so they
        // run after this method returns.
        GlobalScope.launch(Dispatchers.Main) {
            webViewModules?.setWebProgress(newProgress)
            // When not in full mode the close button is hidden at every progress step, so it is
            // never shown while a page loads.
            if (webViewModules?.full == false) {
                webViewModules?.close?.visibility = View.GONE
            }
            //进度条，进度加载完毕，设置进度不可见
            if (newProgress == 100) {
                //当进度加载完毕时、关闭按钮和进度条不可见
                webViewModules?.close?.visibility = View.GONE
                webViewModules?.webProgressView?.visibility = View.GONE
            } else {
                //进度条，进度加载显示
                webViewModules?.webProgressView?.visibility = View.VISIBLE
            }
            // Focus is requested only while the root view is visible, so a hidden WebView does not
            // take focus on each progress tick.
            if (webViewModules?.rootView?.visibility == View.VISIBLE) {
                webViewModules?.requestFocus()
            }
        }
        super.onProgressChanged(view, newProgress)
    }

    /**
     * 显示自定义视图
     * @param view   要显示的视图
     * @param callback  回调接口
     */
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        LogWebUtils.i("onShowCustomView()")
        // Callback and view are stored even when showCustomView returns early for lack of an
        // activity, so a later hide still calls onCustomViewHidden.
        showCustomView(view)
        customViewCallback = callback
        playView = view
    }

    /**
     * 隐藏视图
     */
    override fun onHideCustomView() {
        LogWebUtils.i("onHideCustomView ...")
        // A hide with no shown view is ignored, including a repeated hide.
        if (playView == null) return
        // playView is cleared only after hidePlayView, which needs it to detach the view.
        hidePlayView(playView!!)
        playView = null
        customViewCallback?.onCustomViewHidden()
    }

    /**
     * 获取标题
     * @param view   当前WebView
     * @param title  标题
     */
    override fun onReceivedTitle(view: WebView?, title: String?) {
        LogWebUtils.i("onReceivedTitle()")
        super.onReceivedTitle(view, title)
    }

    /**
     * 显示自定义视图(全屏)
     * @param view 自由视图
     */
    private fun showCustomView(view: View?) {
        val activity = webViewModules?.activity?:return
        // These two back-navigation locks are lifted again in hidePlayView.
        webViewModules?.setCanGoBack(false)
        DhWebViewManager.getInstance().stopBack = true
        // The height is cached once it is non-zero; while it is 0 it is requested again on each
        // show.
        if (navigationHeight == 0) {
            navigationHeight = SystemUIUtils.getNavigationBarHeight(activity)
        }
        val decorView = activity.window.decorView as ViewGroup
        // A fresh container is made for each show and held in fullView so hidePlayView removes
        // that same instance.
        fullView = FullscreenView(activity)
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        fullView?.addView(view)
        decorView.addView(fullView, layoutParams)
        val ori = webViewModules?.ori
        val rectNow = webViewModules?.webViewRect
        rectNow?.let {
            // A null or non-landscape ori pads top and bottom with the larger of the rect's top
            // and bottom; for example, top 40 and bottom 60 give 60 on both sides. In landscape,
            // left and right are padded instead.
            if (ori == null || ori != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                val max = Math.max(it.top, it.bottom)
                fullView?.setPadding(0, max, 0, max)
            } else {
                val max = Math.max(it.left, it.right)
                fullView?.setPadding(max, 0, max, 0)
            }
            webViewModules?.rootView?.requestFocus()
        }
    }

    /**
     * Reverses showCustomView: back navigation is unlocked, the view and its container are
     * detached, and focus returns to the root view.
     */
    private fun hidePlayView(view: View) {
        val activity = webViewModules?.activity?:return
        webViewModules?.setCanGoBack(true)
        DhWebViewManager.getInstance().stopBack = false
        val decorView = activity.window.decorView as ViewGroup
        // The played view leaves the container before the container leaves the decor view.
        fullView?.removeView(view)
        decorView.removeView(fullView)
        webViewModules?.rootView?.requestFocus()
        fullView = null
    }
}
