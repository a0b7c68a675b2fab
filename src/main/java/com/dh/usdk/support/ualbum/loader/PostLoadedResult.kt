/*
 * Unless the load was interrupted, passes the bitmap, null on a miss, to the load's callback.
 */
package com.dh.usdk.support.ualbum.loader

import android.graphics.Bitmap
import com.dh.usdk.support.ualbum.view.LoadData

/**
 * 在主线程回调加载结果；已被拦截的加载不再回调
 */
class PostLoadedResult(private val loadData: LoadData, private val bitmap: Bitmap?) : Runnable {

    override fun run() {
        if (!loadData.isInterrupt) {
            loadData.callback(bitmap, loadData)
        }
    }
}
