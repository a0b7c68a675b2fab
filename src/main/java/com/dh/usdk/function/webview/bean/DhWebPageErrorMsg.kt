/*
 * Carries one page load error: a numeric code, the requested url and an optional message.
 */
package com.dh.usdk.function.webview.bean

class DhWebPageErrorMsg() {

    var code: Int = 0

    /**
     * 请求链接
     */
    var url: String = ""

    var msg: String? = ""
}
