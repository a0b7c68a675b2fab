/*
 * Drives one web page view for a game by wrapping a DhWebViewContainer built on a given activity
 * or, failing that, Unity's current activity. Nearly every control call is queued on the main
 * thread with GlobalScope.launch, so the constructor's setup runs before calls made after it, and
 * create() should come before load() and show(). Settings are collected in attributes and location
 * and pushed to the container when needed; show() may instead start DhWebActivity when a different
 * page orientation was asked for. Page events pass through the private message forwarder to the
 * caller's observer, and its OnDestroy unregisters this helper from DhWebViewManager and drops
 * every held reference.
 */
package com.dh.usdk.function.webview.manager

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import com.dh.usdk.function.webview.bean.DhWebAttributes
import com.dh.usdk.function.webview.bean.DhWebLocation
import com.dh.usdk.function.webview.interfaces.IWebViewAttributes
import com.dh.usdk.function.webview.interfaces.IWebViewBase
import com.dh.usdk.function.webview.interfaces.IWebViewMessage
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.function.webview.utils.IntentBundle
import com.dh.usdk.function.webview.viewcontainer.DhWebActivity
import com.dh.usdk.function.webview.viewcontainer.DhWebViewActivityManager
import com.dh.usdk.function.webview.viewcontainer.DhWebViewContainer
import com.dhu.function.webview.R
import com.unity3d.player.UnityPlayer
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class DhWebViewHelper : IWebViewBase, IWebViewAttributes {

    /**
     * Filled in by the constructor's queued block, so it stays null until that block runs;
     * OnDestroy sets it back to null.
     */
    var mContext :Activity? = null

    /**
     * Stays null when no activity was found, which turns every webView?. call below into a no-op.
     */
    var webView: DhWebViewContainer? = null

    /**
     * Set by create() and null before it; setOrientation treats null as a mismatch with the game's
     * orientation.
     */
    var originalOri:Int? = null

    private var outsideMessage: IWebViewMessage? = null

    /**
     * Handed to both the container and DhWebActivity, so the observer can be set or swapped at any
     * time, even after create(); events that arrive with no observer set are dropped.
     */
    private var message: IWebViewMessage = object : IWebViewMessage {

        override fun OnJsFuncCall(data: String?) {
            outsideMessage?.OnJsFuncCall(data)
        }

        override fun OnMessageReceived(data: String?) {
            outsideMessage?.OnMessageReceived(data)
        }

        override fun OnPageStart(url: String?) {
            outsideMessage?.OnPageStart(url)
        }

        override fun OnPageProgressChanged(url: String?, progress: Float) {
            outsideMessage?.OnPageProgressChanged(url,progress)
        }

        override fun OnPageError(url: String, code: Int, message: String?) {
            outsideMessage?.OnPageError(url,code, message)
        }

        override fun OnPageFinish(url: String?) {
            outsideMessage?.OnPageFinish(url)
        }

        override fun OnDestroy() {
            // Unregisters first and clears references last, so calls queued after this find
            // webView null and do nothing.
            DhWebViewManager.getInstance().removeHelper(this@DhWebViewHelper)
            outsideMessage?.OnDestroy()
            outsideMessage = null
            webView = null
            mContext = null
        }

        override fun OnHide() {
            outsideMessage?.OnHide()
        }

    }

    /**
     * Replaces any earlier observer; only one is kept.
     */
    open fun  setMessageObserver(outsideMessage: IWebViewMessage){
        this.outsideMessage = outsideMessage
    }

    /**
     * Uses UnityPlayer.currentActivity only when no activity is set yet, and builds the container
     * with an empty Bundle.
     */
    constructor(){
        LogWebUtils.d("DhWebVIewHelper constructor")
        GlobalScope.launch(Dispatchers.Main) {
            if (mContext == null) mContext = UnityPlayer.currentActivity
            LogWebUtils.d("DhWebVIewHelper constructor activity:${System.identityHashCode(mContext)}")
            webView = if (mContext != null) {
                DhWebViewContainer(mContext!!, Bundle())
            } else {
                null
            }
        }
    }

    /**
     * Same as the no-argument constructor, but it takes the given activity instead of Unity's.
     */
    constructor(context: Activity){
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper constructor(context)")
            mContext = context
            LogWebUtils.d("DhWebVIewHelper constructor activity:${System.identityHashCode(context)}")
            if (mContext != null) webView = DhWebViewContainer(mContext!!, Bundle())
        }
    }

    /**
     * Holds the page settings; load(), show() and showActivity() read it, so setters should run
     * before them.
     */
    private var attributes = DhWebAttributes()

    /**
     * Holds size, point, gravity and page orientation; setFullScreen() swaps it for a fresh
     * default one.
     */
    private var location = DhWebLocation()

    /**
     * Set only by setOrientation(); show() reads it to choose the separate-activity path.
     */
    private var useActivity:Boolean = false

    /**
     * Cleared by supportTurnWindow(true), which forces in-place display even when orientations
     * differ.
     */
    private var canUseActivity:Boolean = true

    /**
     * A null url is ignored; the url is stored in attributes, so a later showActivity also carries
     * it in the intent.
     */
    override fun  load(url: String?){
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper load: $url")
            url?.run {
                attributes.loadUrl = this
                webView?.load(attributes)
            }
        }
    }

    override fun create() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper create")
            // Example: an activity in landscape gives SCREEN_ORIENTATION_LANDSCAPE; any other
            // configuration, undefined included, gives PORTRAIT.
            originalOri = if (mContext?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            val data = Bundle()
            data.putInt("game_ori",originalOri!!)
            webView?.onCrate(data)
            // The helper is registered only when an activity exists, which matches the removal
            // done in OnDestroy.
            if (mContext != null) DhWebViewManager.getInstance().addHelper(this@DhWebViewHelper)
            webView?.setMessageObserver(message)

            // A caller's user agent set before this is kept; otherwise the WebView default is
            // copied, and if the settings can't be reached, the Kotlin toString of null stores the
            // text "null".
            if (attributes.userAgent.isEmpty()){
                val userAgentString = webView?.webView?.settings?.userAgentString
                attributes.userAgent = userAgentString.toString()
            }
            LogWebUtils.d("DhWebVIewHelper userAgentString: ${attributes.userAgent}")
        }
    }

    override fun show(){
        show(false)
    }

    override fun show(hideNavigationBar : Boolean){
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper show:$hideNavigationBar")
            attributes.run {
                if (this.themeColor.isEmpty()){
                    // Returns without showing anything if no activity is set; toHexString gives
                    // the ARGB digits with no leading zeros, so an opaque color becomes "#ff…".
                    val themeColor = Integer.toHexString((mContext ?: return@launch).resources.getColor(R.color.webView_navBar))
                    this.themeColor = "#$themeColor"
                    LogWebUtils.d("DhWebVIewHelper ThemeColor $themeColor")
                }
            }
            LogWebUtils.d("DhWebVIewHelper ThemeColor ${attributes.themeColor}")
            // Example: setOrientation asked for portrait while create() recorded landscape and
            // supportTurnWindow(true) was never called, so the page opens in DhWebActivity.
            if (useActivity && canUseActivity){
                showActivity(hideNavigationBar)
            } else {
                webView?.setThemeColor(attributes.themeColor)
                webView?.attributes = attributes
                webView?.setViewAttributes(location)
                webView?.show(hideNavigationBar)
            }
        }
    }

    private fun showActivity(hideNav: Boolean) {
        val intent = Intent(mContext, DhWebActivity::class.java)
        intent.putExtra("web_message", IntentBundle.create("web_message", message))
        // The activity gets a navigation flag that is the inverse of the hide request, and it is
        // stored into the shared attributes.
        attributes.showNav = !hideNav
        intent.putExtra("web_attributes", attributes)
        // If create() has not run, originalOri is null and a null extra is sent.
        intent.putExtra("game_ori",originalOri as Serializable?)
        intent.putExtra("web_ori", this.location.getOrientation())
        LogWebUtils.d("DhWebViewHelper IWebViewMessage:" + System.identityHashCode(message))
        mContext?.startActivity(intent)
    }

    override fun refresh(){
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper refresh")
            webView?.refresh()
        }
    }

    override fun hide(){
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper hide")
            webView?.hide()
        }
    }

    /**
     * Resets attributes and location so a later show starts from defaults; webView itself is kept
     * until OnDestroy.
     */
    override fun destroy(){
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper destroy")
            webView?.destroy()
            attributes.reSet()
            location.reSet()
        }
    }

    override fun stop(){
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper stop")
            webView?.stop()
        }
    }

    override fun goForward(){
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper goForward")
            webView?.goForward()
        }
    }

    override fun goBack(){
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper goBack")
            webView?.goBack()
        }
    }

    override fun setSize(width: Int, height: Int){
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper setSize width=$width,height=$height")
            location.setWidth(width)
            location.setHeight(height)
            webView?.setViewAttributes(location)
            // Both setSize and setPoint apply the stored location first, then call
            // setWindowAdaptation(false,false).
            webView?.setWindowAdaptation(false,false)
        }
    }

    override fun setPoint(x: Float, y: Float) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper setPoint($x,$y)")
            // Float to Int truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
            this@DhWebViewHelper.location.setLeft(x.toInt())
            this@DhWebViewHelper.location.setTop(y.toInt())
            this@DhWebViewHelper.webView?.setViewAttributes(this@DhWebViewHelper.location)
            this@DhWebViewHelper.webView?.setWindowAdaptation(false,false)
        }
    }

    override fun setFullScreen(){
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper setFullScreen")
            // Earlier size, point, gravity and page orientation are lost, but useActivity keeps
            // its last value.
            location = DhWebLocation()
            webView?.setFullAdaptation()
        }
    }

    /**
     * Runs at once, not queued, so it affects the next show() even when that show() is already
     * queued.
     */
    override fun supportTurnWindow(disable: Boolean) {
        LogWebUtils.d("DhWebVIewHelper supportTurnWindow")
        canUseActivity = !disable
    }

    override fun showBackAndForwardBtn(visible: Boolean){
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper showNavigation")
            webView?.showNavigation(visible)
        }
    }

    override fun setGravity(gravity: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper setGravity: $gravity")
            location.setGravity(gravity)
            webView?.setViewAttributes(location)
        }
    }

    override fun setOrientation(orientation: Int) {
        // Queued like create(), so the game's orientation it records is known here.
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper setOrientation: $orientation")
            location.setOrientation(orientation)
            // A separate activity is needed when the page orientation differs from the game's
            if (originalOri == null || originalOri != orientation){
                // Only show() reads this, so it must be queued before show() to take effect.
                useActivity = true
            }else{
                useActivity = false
            }
        }
    }

    /**
     * A null user agent is ignored, and the value takes effect on the container only through
     * attributes.
     */
    override fun setUserAgent(userAgent: String?) {
        LogWebUtils.d("DhWebVIewHelper setUserAgent: $userAgent")
        if (userAgent != null){
            attributes.userAgent = userAgent
        }
    }

    override fun getUserAgent(): String? {
        LogWebUtils.d("DhWebVIewHelper getUserAgent")
        return attributes.userAgent
    }

    /**
     * Stored only; it is used at the next load() or show().
     */
    override fun setDefaultFontSize(size: Float) {
        LogWebUtils.d("DhWebVIewHelper setDefaultFontSize $size")
        attributes.defaultFontSize = size
    }

    override fun setZoomable(able: Boolean) {
        attributes.zoomable = able
        LogWebUtils.d("DhWebVIewHelper setZoomable ${attributes.zoomable}")
    }

    /**
     * This stores a flag that isCanBack() returns; it does not query the page history.
     */
    override fun canGoBack(canBack: Boolean) {
        LogWebUtils.d("DhWebVIewHelper canGoBack $canBack")
        attributes.canKeyGoBack = canBack
    }

    override fun isShowProgress(showProgress: Boolean) {
        LogWebUtils.d("DhWebVIewHelper isShowProgress $showProgress")
        attributes.loadProcess = showProgress
    }

    /**
     * Not queued: it runs on the caller's thread and updates both the in-place container and any
     * activity through DhWebViewActivityManager.
     */
    override fun setThemeColor(themeColor: String) {
        LogWebUtils.d("DhWebVIewHelper setThemeColor $themeColor")
        attributes.themeColor = themeColor
        webView?.setThemeColor(attributes.themeColor)
        DhWebViewActivityManager.instance.setThemeColor(attributes.themeColor)
    }

    fun isCanBack():Boolean{
        LogWebUtils.d("DhWebVIewHelper isCanBack ${attributes.canKeyGoBack}")
        return attributes.canKeyGoBack
    }

    /**
     * Hands the message to the container's jsMessage; it does nothing when msg, webView or
     * jsMessage is null.
     */
    fun callJsFunc(msg: String?){
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper CallJSFunc")
            msg?.run { webView?.jsMessage?.onMessage(msg) }
        }
    }

    /**
     * Sets a static flag in LogWebUtils, so it affects logging for every helper, not only this
     * one.
     */
    fun setDebug(debug:Boolean){
        LogWebUtils.isDebug = debug
    }


}
