/*
 * Holds the serializable settings for a web page view, and reSet puts every field back to the same
 * defaults its declarations give.
 */
package com.dh.usdk.function.webview.bean

import java.io.Serializable

class DhWebAttributes : Serializable {
    var userAgent: String = ""

    var canKeyGoBack = true
    var zoomable = true
    var defaultFontSize = 16f
    var loadUrl: String = "";
    var showNav = true
    var loadProcess = false
    var themeColor: String = "";

    fun reSet() {
        userAgent = ""
        canKeyGoBack = true
        zoomable = true
        defaultFontSize = 16f
        loadUrl = "";
        showNav = true;
        loadProcess = false;
        themeColor = "";
    }

}
