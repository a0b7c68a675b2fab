/*
 * A lazily created, synchronized singleton that forwards setThemeColor to whichever manager is
 * attached. Calls are dropped while none is attached, and onDestroy detaches it.
 */
package com.dh.usdk.function.webview.viewcontainer

import com.dh.usdk.function.webview.interfaces.IActivityWebViewManager

internal class DhWebViewActivityManager : IActivityWebViewManager {
    var webViewManager: IActivityWebViewManager? = null

    companion object {
        val instance: DhWebViewActivityManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            DhWebViewActivityManager()
        }
    }

    override fun setThemeColor(color: String) {
        webViewManager?.setThemeColor(color)
    }

    fun onDestroy() {
        webViewManager = null
    }
}
