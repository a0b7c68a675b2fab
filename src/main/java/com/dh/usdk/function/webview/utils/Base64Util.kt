/*
 * Converts strings to and from single-line Base64 text, encoding and decoding the bytes as UTF-8.
 */
package com.dh.usdk.function.webview.utils

import android.util.Base64

import java.io.UnsupportedEncodingException

import kotlin.text.Charsets

object Base64Util {
    fun encodeBase64(str: String): String? = Base64.encodeToString(str.toByteArray(), Base64.NO_WRAP)

    fun decodeBase64(str: String): String {
        // Malformed input makes Base64.decode throw IllegalArgumentException, which is not caught
        // here.
        val base64bytes: ByteArray = Base64.decode(str, Base64.NO_WRAP)
        return try {
            String(base64bytes, Charsets.UTF_8)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            String(base64bytes)
        }

    }
}
