/*
 * Setter-style contract for configuring a web view: user agent and back navigation first, then
 * layout properties such as gravity, orientation, position, size, zoom, font size, theme color and
 * progress display.
 */
package com.dh.usdk.function.webview.interfaces

interface IWebViewAttributes {

    // webView 属性
    fun setUserAgent(userAgent: String?)
    fun getUserAgent(): String?

    fun canGoBack(goBack: Boolean)

    // 组件属性
    fun setGravity(gravity: Int)
    fun setOrientation(orientation: Int)

    fun showBackAndForwardBtn(show: Boolean)
    fun setFullScreen()
    fun setPoint(x: Float, y: Float)
    fun setSize(width: Int, height: Int)
    fun setZoomable(able: Boolean)
    fun supportTurnWindow(disable: Boolean)
    fun setDefaultFontSize(size: Float)
    fun setThemeColor(themeColor: String)
    fun isShowProgress(showProgress: Boolean)
}
