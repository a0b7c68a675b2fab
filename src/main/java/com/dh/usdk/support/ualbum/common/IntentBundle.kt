/*
 * Packs any object into a Bundle as a binder wrapper under the given key.
 */
package com.dh.usdk.support.ualbum.common

import android.os.Build
import android.os.Bundle

object IntentBundle {

    fun create(key: String, data: Any): Bundle {
        val bundle = Bundle()
        // putBinder needs API 18; on older devices an empty bundle is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bundle.putBinder(key, ObjectWrapperForBinder(data))
        }
        return bundle
    }

}
