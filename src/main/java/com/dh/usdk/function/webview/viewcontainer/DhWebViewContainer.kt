/*
 * Shows a web page inside an Activity, with a toolbar, a progress view and a JavaScript bridge.
 * onCrate reads the orientation and theme color from the bundle and inflates the layout. intView
 * then builds the DhWebView and the toolbar, and after that the bridge and the keyboard-height
 * popup are attached. Native events reach the page through send, which wraps a method name in
 * JSON, Base64-encodes it and passes it to the bridge, while onMessage calls the page's
 * DhWebViewBridge.onMessage directly. What back does is decided by webBack,
 * attributes.canKeyGoBack and isCanBack, and onDestroy releases the WebView and nulls the bridge,
 * callback and popup.
 */
package com.dh.usdk.function.webview.viewcontainer

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.dh.usdk.function.webview.bean.DhWebAttributes
import com.dh.usdk.function.webview.bridge.DhWebViewBridge
import com.dh.usdk.function.webview.interfaces.IWebViewJSMessage
import com.dh.usdk.function.webview.interfaces.IWebViewMessage
import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.function.webview.utils.Base64Util
import com.dh.usdk.function.webview.utils.DhWebViewUtil
import com.dh.usdk.function.webview.utils.KeyboardPopWindow
import com.dh.usdk.function.webview.utils.SystemUIUtils
import com.dhu.function.webview.R

import org.json.JSONObject

/**
 * DhWebViewContainer  容器层 用于操作WebView层  监听和调用web层方法  展现View
 */
class DhWebViewContainer(context: Activity, bundle: Bundle) : ViewContainer(context), IWebViewModules, IWebViewJSMessage {
    private var process: ProgressBar? = null
    private var weView: DhWebView? = null
    /**
     * Starts as portrait and is overwritten from the "game_ori" bundle key in onCrate; it is also
     * given to KeyboardPopWindow and exposed through ori.
     */
    private var webViewOri = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    /**
     * Last value passed to setWebProgress, stored even when the progress bar is not used;
     * showNavigation reads it to decide whether the close icon appears.
     */
    private var webProgress = 0
    /**
     * Created in onCrate once weView exists; send goes through it, and onDestroy sets it to null
     * so later sends do nothing.
     */
    var jsMessage: DhWebViewBridge? = null
    var messageCallback: IWebViewMessage? = null
    var loadingFl: FrameLayout? = null
    var loadingIv: ImageView? = null
    private var objectAnimator: ObjectAnimator? = null
    var closeIv: ImageView? = null
    private var navigationRl: RelativeLayout? = null

    /**
     * 箭头 浏览器 返回和前进
     */
    var backIv: ImageView? = null
    var aheadIv: ImageView? = null
    //js 是否可以返回
    var webBack = false
    private var webRootLl: LinearLayout? = null
    /**
     * Theme color string, empty until the bundle or setThemeColor supplies one; every use converts
     * it with SystemUIUtils.getColor.
     */
    var backgroundColor = ""
    /**
     * Its showNav, canKeyGoBack and loadProcess flags choose the toolbar layout, the back-key
     * behaviour and which progress view is used.
     */
    var attributes: DhWebAttributes? = DhWebAttributes()

    //是否可以硬件返回
    var isCanBack = false
    var boardPop: KeyboardPopWindow? = null
    /**
     * Last height reported by the keyboard popup, read by the page through boardHeight; reset to 0
     * once the keyboard is gone.
     */
    var keyBoardHeight = 0

    /**
     * Swaps each arrow between its enabled and disabled icon and refreshes isCanBack from the
     * history; the toolbar arrow listeners call it after each navigation so icons and flag follow
     * the history.
     */
    override fun updateNav() {
        if (weView?.canGoForward() == true) {
            aheadIv?.setImageResource(R.drawable.dhweb_forward)
        } else {
            aheadIv?.setImageResource(R.drawable.dhweb_unable_forward)
        }
        if ((weView?.canGoBack()) == true) {
            isCanBack = true
            backIv?.setImageResource(R.drawable.dhweb_back)
        } else {
            isCanBack = false
            backIv?.setImageResource(R.drawable.dhweb_unable_back)
        }
    }

    fun setMessageObserver(callback: IWebViewMessage) {
        this.messageCallback = callback;
    }

    override fun onCrate(bundle: Bundle?) {
        super.onCrate(bundle)
        bundle?.apply {
            // Bundle.getInt yields 0 when the key is missing, so the portrait default survives
            // only if the bundle is null.
            webViewOri = getInt("game_ori")
        }
        val rootView = LayoutInflater.from(mActivity).inflate(R.layout.dh_function_webview, null)
        addRootView(rootView as ViewGroup)
        // Must be read before intView, which tints the progress bar with backgroundColor; a null
        // or empty value keeps the previous string.
        val backgroundColor = bundle?.getString("theme_color")
        if (backgroundColor != null && backgroundColor.length > 0) {
            this.backgroundColor = backgroundColor
        }
        intView()
        jsMessage = DhWebViewBridge(this, this)
        // Needs weView, so it runs only after intView has created it.
        DhWebViewUtil.initWebView(weView, jsMessage!!, this)
        boardPop = KeyboardPopWindow(mActivity, webViewOri)
        // Every height change is sent to the page as "onKeyBoardHeight". When the height drops to
        // zero or below, focus goes back to the root view so its key listener gets the back key
        // again, the system UI is hidden again, and negative heights become 0.
        boardPop?.windowStateListener = { boardHeight: Int ->
            LogWebUtils.i("keyBoardHeight=$boardHeight")
            keyBoardHeight = boardHeight
            send("onKeyBoardHeight")
            if (null != mRootView && keyBoardHeight <= 0) {
                if (mRootView!!.visibility == View.VISIBLE) {
                    mRootView!!.requestFocus()
                }
                SystemUIUtils.hideSystemUI(mActivity)
                keyBoardHeight = 0
            }
        }
    }

    /**
     * Needs mRootView already set by addRootView in onCrate, because the key listener below
     * dereferences it with !!.
     */
    private fun intView() {
        // The WebView is built with the Activity, whose window the page's alerts and dropdowns need.
        weView = DhWebView(mActivity)
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        weView?.layoutParams = layoutParams
        val weViewFrame = findViewById<FrameLayout>(R.id.webViewFrame)
        weViewFrame.addView(weView)
        process = findViewById(R.id.progressPb)
        loadingFl = findViewById(R.id.loadingFl)
        loadingIv = findViewById(R.id.loadingIv)
        closeIv = findViewById(R.id.closeIv)
        navigationRl = findViewById(R.id.navigationRl)
        webRootLl = findViewById(R.id.webRootLl)
        backIv = findViewById(R.id.backIv)
        aheadIv = findViewById(R.id.aheadIv)
        webRootLl?.isClickable = true
        webRootLl?.isFocusable = true
        // One full turn every 700 ms, linear and endless. It keeps running while its frame is
        // hidden, until onDestroy cancels it.
        objectAnimator = ObjectAnimator.ofFloat(loadingIv, "rotation", 0f, 180f, 360f)
        objectAnimator?.duration = 700
        objectAnimator?.repeatCount = ObjectAnimator.INFINITE
        objectAnimator?.interpolator = LinearInterpolator()
        objectAnimator?.start()
        // Hidden at first; webProgressView hands this frame out as the progress view when
        // loadProcess is false.
        loadingFl?.visibility = View.GONE
        // progressTintList exists only from API 21, so older devices keep the default bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            process?.progressTintList = ColorStateList.valueOf(SystemUIUtils.getColor(mActivity, backgroundColor))
        }
        /**
         * 声明按钮监听
         */
        backIv?.setOnClickListener {
            weView?.goBack()
            updateNav()
        }
        aheadIv?.setOnClickListener {
            weView?.goForward()
            updateNav()
        }
        findViewById<ImageView>(R.id.refreshIv).setOnClickListener {
            weView?.reload()
        }
        findViewById<ImageView>(R.id.outIv).setOnClickListener {
            destroy()
        }

        closeIv?.setOnClickListener {
            destroy()
        }
        // isFull comes from ViewContainer; the full-screen path always shows the navigation bar,
        // otherwise attributes.showNav decides.
        if (isFull) {
            setFullAdaptation()
        } else {
            attributes?.let { setWindowAdaptation(it.showNav) }
        }

        /**
         * 硬件返回键 监听
         */
        mRootView!!.setOnKeyListener { _, keyCode, event ->
            LogWebUtils.d("key   onKey")
            if (null != event && keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (attributes?.canKeyGoBack == true) {
                        goBack()
                    }
                }
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
    }

    /**
     * The keyboard popup is tied to the container's visibility; show calls onStart and hide calls
     * onStop.
     */
    override fun onStart() {
        super.onStart()
        boardPop?.show()
    }

    override fun onStop() {
        super.onStop()
        boardPop?.close()
    }

    /**
     * Records show in attributes.showNav before applying it, unlike the public overload below,
     * which leaves attributes unchanged.
     */
    private fun setWindowAdaptation(show: Boolean) {
        super.setWindowAdaptation()
        if (null == mRootView) return
        attributes?.showNav = show
        showNavigation(show)
    }

    fun setWindowAdaptation(showClose: Boolean,show: Boolean) {
        super.setWindowAdaptation()
        if (null == mRootView) return
        showNavigation(showClose,show)
    }

    @SuppressLint("ResourceType")
    private fun showNavigation(showClose :Boolean,showNav: Boolean) {
        if (!showNav) {
            weView?.setBackgroundColor(Color.TRANSPARENT)
            weView?.background?.alpha = 0
            navigationRl?.visibility = View.GONE
            if (showClose) {
                if (webProgress < 100) {
                    closeIv?.visibility = View.VISIBLE
                }
            } else {
                closeIv?.visibility = View.GONE
            }
            navigationRl?.setBackgroundColor(Color.TRANSPARENT)
        } else {
            // The opaque background color is read from a color resource as a string and parsed,
            // and mActivity!! throws if the Activity is null.
            val backColor = mActivity!!.resources.getString(R.color.webView_background)
            weView?.setBackgroundColor(Color.parseColor(backColor))
            weView?.background?.alpha = 255
            closeIv?.visibility = View.GONE
            process?.visibility = View.GONE
            navigationRl?.visibility = View.VISIBLE
            navigationRl?.setBackgroundColor(SystemUIUtils.getColor(mActivity, backgroundColor))
        }
        process?.visibility = View.GONE
    }

    fun showNavigation(show: Boolean) {
        showNavigation(true,show)
    }

    override fun setOrientation(orientation: Int) {
        super.setOrientation(orientation)
    }

    /**
     * Sets isFull and calls showNavigation(true), which shows the bar and hides the close icon;
     * intView reaches it when isFull is already true.
     */
    override fun setFullAdaptation() {
        super.setFullAdaptation()
        if (null == mRootView) return
        isFull = true
        showNavigation(true)
    }

    /**
     * 传入url 进行 加载网页
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun load(webAttr: DhWebAttributes) {
        // Logs the identity hash of the URL string as well as the URL itself, then shows the close
        // icon no matter what the page does.
        LogWebUtils.i("load: " + System.identityHashCode(webAttr.loadUrl))
        LogWebUtils.i("load: " + webAttr.loadUrl)
        DhWebViewUtil.loadWebView(webAttr, weView)
        closeIv?.visibility = View.VISIBLE
    }

    /**
     * clearCache(true) also removes the disk cache, so the reload fetches resources again.
     */
    override fun refresh() {
        weView?.apply {
            clearCache(true)
            reload()
        }
    }

    /**
     * The listener hears OnDestroy before the base teardown. The WebView is cleared, pointed at
     * about:blank and destroyed, and only then detached from its parent. Nulling messageCallback
     * and weView makes a second call skip the callback and the WebView work.
     */
    override fun onDestroy() {
        setFull(true)
        objectAnimator?.cancel()
        messageCallback?.OnDestroy()
        super.onDestroy()
        weView?.apply {
            clearHistory()
            clearCache(false)
            loadUrl("about:blank")
            destroy()
        }
        val parent = weView?.parent as ViewGroup?
        parent?.removeView(weView)
        messageCallback = null
        weView = null
        jsMessage = null
        boardPop?.windowStateListener = null
        boardPop = null
    }

    override fun show() {
        show(false)
    }

    /**
     * Calls onStart first so the keyboard popup is active. In full screen with hideNavigationBar
     * set, it switches to window mode without the bar. In landscape the bar gets equal side
     * padding from the larger of rect.left and rect.right, so left 0 and right 88 pad both sides
     * by 88.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun show(hideNavigationBar: Boolean) {
        this.onStart()
        if (hideNavigationBar) {
            if (isFull) {
                setWindowAdaptation(!hideNavigationBar)
            }
        }

        val ori = mActivity?.resources?.configuration?.orientation
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            val max = Math.max(rect.left, rect.right);
            if (max > 0) {
                navigationRl?.setPadding(max, 0, max, 0)
            }
        }
    }

    /**
     * Only closes the keyboard popup and notifies the listener; the WebView keeps its page.
     */
    override fun hide() {
        this.onStop()
        messageCallback?.OnHide()
    }

    override fun destroy() {
        onDestroy()
    }

    override fun create() {

    }

    override fun load(url: String?) {

    }

    override fun stop() {
        weView?.stopLoading()
    }

    override fun goForward() {
        if (weView?.canGoForward() == true) {
            weView?.goForward()
        }
    }

    /**
     * Example: webBack false, canKeyGoBack true, isCanBack true and no history left gives
     * onDestroy. With canKeyGoBack false and webBack false nothing happens. The toolbar back arrow
     * bypasses this method and calls weView.goBack directly.
     */
    override fun goBack() {
        if (webBack) {
            send("setBackAction")
        } else {
            if (attributes?.canKeyGoBack == true) {
                if (isCanBack) {
                    if (true == weView?.canGoBack()) {
                        weView?.goBack()
                    } else {
                        onDestroy()
                    }
                } else {
                    onDestroy()
                }
            }
        }
    }

    override val webView: WebView? get() {
        return weView
    }

    override val rootView: ViewGroup? get() {
        return mRootView
    }

    override val iMessage: IWebViewMessage? get() {
        return messageCallback
    }

    override val activity: Activity? get() {
        return mActivity
    }

    /**
     * Gives the page the bar when loadProcess is true, else the spinner frame, matching what
     * setWebProgress updates.
     */
    override val webProgressView: View? get() {
        return if (attributes?.loadProcess == true) process else loadingFl
    }

    /**
     * The bar moves only in loadProcess mode, but webProgress is always stored for
     * showNavigation's close-icon check.
     */
    override fun setWebProgress(progress: Int) {
        if (attributes?.loadProcess == true) {
            process?.progress = progress
        }
        webProgress = progress
    }

    override val close: ImageView? get() {
        return closeIv
    }

    override val full: Boolean? get() {
        return isFull
    }

    override val ori: Int get() {
        return webViewOri
    }

    override fun setCanGoBack(canBack: Boolean) {
        isCanBack = canBack
    }

    override val webViewRect: Rect get() {
        return rect
    }

    override val boardHeight: Int get() {
        return keyBoardHeight
    }

    override fun updateAlbumMaxCount(maxCount: Int) {
        weView?.updateMaxAlbum(maxCount)
    }

    override fun setBackAction(webBack: Boolean) {
        //js 是否可以返回
        this.webBack = webBack
    }

    /**
     * Applies the new color to the bar, the progress tint on API 21 and later, and the root
     * background, all through the same conversion.
     */
    override fun setThemeColor(color: String) {
        backgroundColor = color
        navigationRl?.setBackgroundColor(SystemUIUtils.getColor(mActivity, backgroundColor))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            process?.progressTintList = ColorStateList.valueOf(SystemUIUtils.getColor(mActivity, backgroundColor))
        }
        setRootBackgroundColor(SystemUIUtils.getColor(mActivity, backgroundColor))
    }

    /**
     * Example: "onKeyBoardHeight" becomes {"native_method":"onKeyBoardHeight"} before Base64
     * encoding; if encoding returns null the message is dropped without notice.
     */
    override fun send(data: String) {
        val json = JSONObject()
        json.put("native_method", data)
        val encodeBase64 = Base64Util.encodeBase64(json.toString())
        if (null != encodeBase64) {
            jsMessage?.send(encodeBase64)
        }
    }

    /**
     * Under the escaping, a message it's reaches the page as it\'s. From API 19 evaluateJavascript
     * runs it and logs the result, and older versions use a javascript: URL that returns nothing.
     */
    override fun onMessage(message: String) {
        // Escape so the message stays inside the single-quoted JS string literal
        val escaped = message.replace("\\", "\\\\").replace("'", "\\'")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            weView?.evaluateJavascript("javascript:DhWebViewBridge.onMessage('$escaped')") { value ->
                /**
                 * 当调用参数中带返回值的js的callback function的时需要在这里处理安卓端要处理的业务。
                 */
                LogWebUtils.d("onReceiveValue：$value")
            }
        } else {
            weView?.loadUrl("javascript:DhWebViewBridge.onMessage('$escaped')")
        }
    }

}
