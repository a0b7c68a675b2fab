/*
 * Runs a full-screen WebView page and exposes it to the rest of the module through the manager,
 * module and JS-message interfaces. onCreate reads the orientation, the attributes and a message
 * callback from the intent. It then builds the views, wires a DhWebViewBridge, loads the page and
 * registers the activity with DhWebViewActivityManager. Native events reach the page through send,
 * which wraps a method name in JSON, Base64-encodes it and passes it to the bridge. onMessage
 * calls the page's DhWebViewBridge.onMessage directly. State written here (keyBoardHeight, cutout
 * insets in rect, isCanBack, webBack, webProgress) is read back through the interface getters and
 * by the back and navigation logic.
 */
package com.dh.usdk.function.webview.viewcontainer

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.DisplayCutout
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
import com.dh.usdk.function.webview.interfaces.IActivityWebViewManager
import com.dh.usdk.function.webview.interfaces.IWebViewJSMessage
import com.dh.usdk.function.webview.interfaces.IWebViewMessage
import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.function.webview.utils.Base64Util
import com.dh.usdk.function.webview.utils.DhWebViewUtil
import com.dh.usdk.function.webview.utils.ObjectWrapperForBinder
import com.dh.usdk.function.webview.utils.SoftKeyBoardListener
import com.dh.usdk.function.webview.utils.SystemUIUtils
import com.dhu.function.webview.R

import org.json.JSONObject

/**
 * One instance serves as the bridge's host (onCreate passes this to DhWebViewBridge) and as the
 * manager registered with DhWebViewActivityManager; most interface methods forward to weView.
 */
class DhWebActivity : Activity(), IWebViewModules, IWebViewJSMessage, IActivityWebViewManager {
    /**
     * The single WebView, created in code by intView; every method reaches it with ?. so calls
     * made before intView or after destroy do nothing.
     */
    private var weView: DhWebView? = null

    private var process: ProgressBar? = null
    private var navigationRl: RelativeLayout? = null
    var backIv: ImageView? = null
    var aheadIv: ImageView? = null
    /**
     * Theme colour string; it stays empty unless the intent attributes carry a non-empty
     * themeColor or setThemeColor replaces it, and it feeds the navigation bar, progress tint and
     * system-bar colour.
     */
    var backgroundColor: String = ""

    var loadingFl: FrameLayout? = null
    var loadingIv: ImageView? = null
    /**
     * Kept so onDestroy can cancel the infinitely repeating loader rotation.
     */
    private var rotationAnimator: ObjectAnimator? = null

    private var mRootView: View? = null
    var closeIv: ImageView? = null

    private var jsMessage: DhWebViewBridge? = null
    private var messageCallback: IWebViewMessage? = null

    /**
     * Replaced in onCreate by the intent extra, which can be null, so every read goes through ?.
     */
    private var attributes: DhWebAttributes? = DhWebAttributes()
    /**
     * Last value given to setWebProgress; showNavigation shows the close button only while it is
     * below 100.
     */
    private var webProgress = 0
    private var webViewOri: Int = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    private var webRootLl: LinearLayout? = null
    /**
     * Holds the cutout safe-inset widths (not screen coordinates) and stays all zero below API 28
     * or when no cutout is reported; exposed as webViewRect and read by setFillPaddings.
     */
    private var rect: Rect = Rect()
    /**
     * Set by the keyboard listener before each "onKeyBoardHeight" send, so a page that reads
     * boardHeight on that event sees the new height.
     */
    var keyBoardHeight: Int = 0

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogWebUtils.d("DhWebActivity onCreate")
        // Inflated without a parent so it can be passed to setContentView; the rootView getter
        // casts it to ViewGroup.
        mRootView = LayoutInflater.from(this).inflate(R.layout.dh_function_webview, null)

        webViewOri = intent.getIntExtra("web_ori", 0)
        // Only a "web_ori" equal to SCREEN_ORIENTATION_PORTRAIT (1) gives portrait; the default 0
        // and any other value give sensor landscape.
        requestedOrientation =
            if (webViewOri == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // When this extra is absent, attributes becomes null, so neither load nor showNavigation
        // runs.
        attributes = intent.getSerializableExtra("web_attributes") as DhWebAttributes?

        attributes?.themeColor?.let {
            if (it.isNotEmpty()) {
                backgroundColor = it
            }
        }

        // The "web_message" bundle must be present, because the cast to ObjectWrapperForBinder is
        // non-null; only the wrapped data may be null.
        messageCallback =
            (intent.getBundleExtra("web_message")?.get("web_message") as ObjectWrapperForBinder).data as IWebViewMessage?

        LogWebUtils.d("DhWebActivity IWebViewMessage:" + System.identityHashCode(messageCallback))

        // Order matters: intView needs the content view for findViewById, and the bridge,
        // initWebView and load all need the weView that intView creates.
        setContentView(mRootView)
        intView()
        jsMessage = DhWebViewBridge(this, this)
        DhWebViewUtil.initWebView(weView, jsMessage!!, this)
        attributes?.let {
            load(it)
        }

        SystemUIUtils.setSystemsBarColor(this, backgroundColor)
        SystemUIUtils.hideSystemUI(this)

        // Works out cutout paddings after the decor view is laid out; this runs again on every
        // configuration change.
        setFullPaddings()
        // Registers this activity so other code can reach it; onDestroy calls the manager's
        // onDestroy.
        DhWebViewActivityManager.instance.webViewManager = this

        // Both callbacks store the height before sending, and the hide callback also calls
        // SystemUIUtils.hideSystemUI again after the keyboard closes.
        SoftKeyBoardListener.setListener(this, webViewOri,
            object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
                override fun keyBoardShow(height: Int) {
                    keyBoardHeight = height
                    send("onKeyBoardHeight")
                }

                override fun keyBoardHide(height: Int) {
                    keyBoardHeight = height
                    SystemUIUtils.hideSystemUI(this@DhWebActivity)
                    send("onKeyBoardHeight")
                }
            })
    }


    /**
     * Creates the WebView, adds it to webViewFrame, looks up the overlay views, starts the loader
     * animation and wires the toolbar buttons.
     */
    private fun intView() {
        weView = DhWebView(this)
        val params =
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            )

        // Transparent until showNavigation sets an opaque background from
        // R.color.webView_background.
        weView?.setBackgroundColor(Color.TRANSPARENT);
        weView?.background?.setAlpha(0);
        weView?.layoutParams = params
        findViewById<FrameLayout>(R.id.webViewFrame).addView(weView)

        process = findViewById<ProgressBar>(R.id.progressPb)
        loadingFl = findViewById<FrameLayout>(R.id.loadingFl)
        loadingIv = findViewById<ImageView>(R.id.loadingIv)
        closeIv = findViewById<ImageView>(R.id.closeIv)
        navigationRl = findViewById<RelativeLayout>(R.id.navigationRl)
        webRootLl = findViewById<LinearLayout>(R.id.webRootLl)
        backIv = findViewById<ImageView>(R.id.backIv)
        aheadIv = findViewById<ImageView>(R.id.aheadIv)

        // Keyframes 0→180→360 with a linear interpolator over 700 ms repeating forever give one
        // steady turn every 700 ms.
        val rotationAnimator: ObjectAnimator =
            ObjectAnimator.ofFloat(loadingIv, "rotation", 0f, 180f, 360f)
        rotationAnimator.duration = 700
        rotationAnimator.repeatCount = ValueAnimator.INFINITE // 无限循环
        rotationAnimator.interpolator = LinearInterpolator() // 匀速动画效果
        rotationAnimator.start()
        this.rotationAnimator = rotationAnimator
        loadingFl?.visibility = View.GONE

        // progressTintList exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            process?.progressTintList =
                ColorStateList.valueOf(SystemUIUtils.getColor(this, backgroundColor))
        }

        // After each history move, updateNav refreshes the arrow icons and isCanBack.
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
            finish()
        }
        closeIv?.setOnClickListener {
            finish()
        }

        // Called with showProgress false, so the progress bar starts hidden whatever showNav is.
        attributes?.let {
            showNavigation(false, it.showNav)
        }
    }

    override fun create() {

    }

    override fun load(url: String?) {
    }

    override fun requestFocus() {
    }

    override fun onResume() {
        LogWebUtils.d("DhWebActivity onResume")
        SystemUIUtils.setSystemsBarColor(this, backgroundColor)
        SystemUIUtils.hideSystemUI(this)
        super.onResume()
    }

    /**
     * Cancels the loader animation, tells the callback the screen is gone and drops the reference.
     */
    override fun onDestroy() {
        LogWebUtils.d("DhWebActivity onDestroy")
        DhWebViewActivityManager.instance.onDestroy()
        rotationAnimator?.cancel()
        messageCallback?.OnDestroy()
        messageCallback = null
        super.onDestroy()
    }

    @SuppressLint("ResourceType")
    private fun showNavigation(showProgress: Boolean, showNav: Boolean) {
        // The colour resource is read as a string and parsed back with Color.parseColor.
        val bgColor = resources.getString(R.color.webView_background)
        weView?.setBackgroundColor(Color.parseColor(bgColor))
        weView?.background?.setAlpha(255);
        when {
            !showNav -> {
                process?.visibility = View.GONE
                navigationRl?.visibility = View.GONE
                closeIv?.visibility = View.VISIBLE
                navigationRl?.setBackgroundColor(Color.TRANSPARENT)
            }
            else -> {
                if (webProgress < 100) {
                    closeIv?.visibility = View.VISIBLE
                }
                if (showProgress) {
                    process?.visibility = View.VISIBLE
                } else {
                    process?.visibility = View.GONE
                }

                navigationRl?.visibility = View.VISIBLE
                navigationRl?.setBackgroundColor(SystemUIUtils.getColor(this, backgroundColor))
            }
        }
    }

    override fun show() {
    }

    override fun show(hideNavigationBar: Boolean) {
    }


    fun setMessageObserver(callback: IWebViewMessage) {
        messageCallback = callback
    }

    /**
     * Only API 28 and later have DisplayCutout; on older versions paddings and rect keep their
     * current values.
     */
    private fun setFullPaddings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val activity = this
            val decorView = window.decorView
            // Posted so rootWindowInsets is read once the decor view is attached; before that it
            // can be null.
            decorView.post {
                // 获取屏幕刘海儿区域的尺寸
                val dis: DisplayCutout? =
                    decorView.rootWindowInsets?.displayCutout
                val bounds: List<Rect>? = dis?.boundingRects
                // rect is overwritten only when a cutout object exists, so otherwise it keeps its
                // earlier values.
                if (dis != null) {
                    LogWebUtils.e("DhWebActivity 安全区域距离屏幕左边的距离 SafeInsetLeft:" + dis.getSafeInsetLeft())
                    LogWebUtils.e("DhWebActivity 安全区域距离屏幕右部的距离 SafeInsetRight:" + dis.getSafeInsetRight())
                    LogWebUtils.e("DhWebActivity 安全区域距离屏幕顶部的距离 SafeInsetTop:" + dis.getSafeInsetTop())
                    LogWebUtils.e("DhWebActivity 安全区域距离屏幕底部的距离 SafeInsetBottom:" + dis.getSafeInsetBottom())
                    rect.left = dis.safeInsetLeft
                    rect.top = dis.safeInsetTop
                    rect.right = dis.safeInsetRight
                    rect.bottom = dis.safeInsetBottom
                }
                // An empty list gives zero paddings; a non-empty list uses the safe insets, and
                // dis cannot be null there because bounds came from it.
                if (bounds != null) {
                    if (bounds.size == 0) {
                        LogWebUtils.e("DhWebActivity 不是刘海屏")
                        setFillPaddings(0, 0, 0, 0)
                    } else {
                        setFillPaddings(
                            dis!!.safeInsetLeft,
                            dis.safeInsetTop,
                            dis.safeInsetRight,
                            dis.safeInsetBottom
                        )

                        LogWebUtils.e("DhWebActivity 刘海屏数量:" + bounds.size)
                        for (rect in bounds) {
                            LogWebUtils.e("DhWebActivity 刘海屏区域：" + rect)
                        }
                    }
                }
                SystemUIUtils.hideSystemUI(activity)
            }
        }
    }


    /**
     * In sensor landscape, the larger side inset pads both sides of the navigation bar: left 80
     * and right 0 give 80 on each side. The root view's padding is always reset to 0.
     */
    private fun setFillPaddings(left: Int, top: Int, right: Int, bottom: Int) {
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            val maxSide: Int = Math.max(rect.left, rect.right)
            if (maxSide > 0) {
                navigationRl?.setPadding(maxSide, 0, maxSide, 0)
            }
        }

        mRootView?.setPadding(0, 0, 0, 0)
    }

    @SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled")
    fun load(webAttr: DhWebAttributes) {
        LogWebUtils.i("load: " + System.identityHashCode(webAttr.loadUrl))
        LogWebUtils.i("load: " + webAttr.loadUrl)
        DhWebViewUtil.loadWebView(webAttr, weView)
        closeIv?.visibility = View.VISIBLE
    }


    /**
     * clearCache(true) also removes disk files, so the reload fetches fresh content.
     */
    override fun refresh() {
        weView?.clearCache(true)
        weView?.reload()
    }

    override fun hide() {
        finish()
    }

    /**
     * History and the in-memory cache are cleared (false keeps disk files), and the page is
     * blanked before destroy and finish.
     */
    override fun destroy() {
        weView?.clearHistory()
        weView?.clearCache(false)
        weView?.loadUrl("about:blank")
        weView?.destroy()
        finish()
    }

    override fun stop() {
        weView?.stopLoading()
    }

    override fun goForward() {
        weView?.goForward()
    }

    /**
     * Goes through onBackPressed so the webBack and canKeyGoBack rules apply here too.
     */
    override fun goBack() {
        onBackPressed()
    }

    override val webView: WebView? get() {
        return weView
    }

    override val rootView: ViewGroup get() {
        return mRootView as ViewGroup
    }

    override val iMessage: IWebViewMessage? get() {
        return messageCallback
    }

    override val activity: Activity get() {
        return this
    }

    /**
     * Returns the progress bar when loadProcess is true; otherwise it returns the loading frame.
     */
    override val webProgressView: View? get() {
        if (attributes?.loadProcess == true) {
            return process
        }
        return loadingFl
    }

    /**
     * The bar moves only when loadProcess is true, but webProgress is always stored for
     * showNavigation.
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

    override val full: Boolean get() {
        return true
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

    /**
     * isCanBack is written by setCanGoBack and by updateNav; webBack decides whether back presses
     * go to the page.
     */
    var isCanBack: Boolean = false
    var webBack: Boolean = false
    override fun setBackAction(webBack: Boolean) {
        this.webBack = webBack;
    }

    /**
     * When weView is null, both canGo checks give null, not false, so the enabled icons are shown
     * and isCanBack becomes true.
     */
    override fun updateNav() {
        if (weView?.canGoForward() == false) {
            aheadIv?.setImageResource(R.drawable.dhweb_unable_forward)
        } else {
            aheadIv?.setImageResource(R.drawable.dhweb_forward)
        }
        if (weView?.canGoBack() == false) {
            isCanBack = false
            backIv?.setImageResource(R.drawable.dhweb_unable_back)
        } else {
            isCanBack = true
            backIv?.setImageResource(R.drawable.dhweb_back)
        }
    }

    /**
     * With webBack set, the press is only reported to the page. Otherwise it acts only when
     * canKeyGoBack is true: WebView history is used if both isCanBack and canGoBack hold, and if
     * not the activity finishes. When canKeyGoBack is false or null, the press does nothing.
     */
    override fun onBackPressed() {
        if (webBack) {
            send("setBackAction")
        } else {
            if (attributes?.canKeyGoBack == true) {
                if (isCanBack && weView?.canGoBack() == true) {
                    weView?.goBack()
                    return
                }
                super.onBackPressed()
            }
        }
    }

    /**
     * Rotation changes the cutout sides, so paddings and rect are worked out again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LogWebUtils.d("DhWebActivity onConfigurationChanged:" + newConfig.orientation)
        setFullPaddings()
    }

    /**
     * Also stores the colour, so onResume reapplies it to the system bars.
     */
    override fun setThemeColor(color: String) {
        backgroundColor = color;
        navigationRl?.setBackgroundColor(SystemUIUtils.getColor(this, backgroundColor))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            process?.progressTintList =
                ColorStateList.valueOf(SystemUIUtils.getColor(this, backgroundColor))
        }
        SystemUIUtils.setSystemsBarColor(this, backgroundColor)
    }


    /**
     * For example, send("onKeyBoardHeight") encodes {"native_method":"onKeyBoardHeight"} in
     * Base64; if encoding returns null, nothing is sent.
     */
    override fun send(data: String) {
        val json = JSONObject()
        json.put("native_method", data)
        val msg = json.toString()
        val base = Base64Util.encodeBase64(msg)
        if (base != null) {
            jsMessage?.send(base)
        }
    }

    /**
     * data goes unchanged into a single-quoted JavaScript string, so it must be valid there; API
     * 19 and later use evaluateJavascript, and older versions load a javascript: URL.
     */
    override fun onMessage(data: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            weView?.evaluateJavascript("javascript:DhWebViewBridge.onMessage('$data')") {
                LogWebUtils.d("onReceiveValue：$it")
            }
        } else {
            weView?.loadUrl("javascript:DhWebViewBridge.onMessage('$data')")
        }
    }

    override fun updateAlbumMaxCount(count: Int) {
        weView?.updateMaxAlbum(count)
    }

    /**
     * Calls SystemUIUtils.hideSystemUI again each time the window regains focus, for example after
     * a dialog closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            SystemUIUtils.hideSystemUI(this)
        }
    }

}
