/*
 * Wraps an arbitrary object in a Binder so it can be put into a Bundle under a key; below API 18
 * the returned Bundle is empty.
 */
package com.dh.usdk.support.upermission

import android.os.Build
import android.os.Bundle

@Suppress("DEPRECATION")
object IntentBundle{

    fun create(key: String,data: Any): Bundle {
        return Bundle().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                putBinder(key, ObjectWrapperForBinder(data))
            }
        }
    }
}
