/*
 * Contract for managers that accept a theme color as a string.
 */
package com.dh.usdk.function.webview.interfaces

interface IActivityWebViewManager {
    fun setThemeColor(color: String)
}
