/*
 * Builds a Bundle that holds any object, wrapped in ObjectWrapperForBinder, under the given key.
 */
package com.dh.usdk.function.webview.utils

import android.os.Build
import android.os.Bundle
import android.os.IBinder

object IntentBundle {
    fun create(key: String, data: Any): Bundle {
        val bundle = Bundle()
        // putBinder exists only from API 18, so on older versions the returned bundle is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bundle.putBinder(key, ObjectWrapperForBinder(data))
        }
        return bundle
    }
}
