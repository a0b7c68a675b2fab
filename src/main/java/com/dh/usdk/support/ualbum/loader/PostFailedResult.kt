/*
 * Unless interrupted, passes the failure bitmap to the load's callback, then reports
 * loadFinish(false) to its source data if it has one.
 */
package com.dh.usdk.support.ualbum.loader

import android.graphics.Bitmap
import com.dh.usdk.support.ualbum.view.LoadData

/**
 * 在主线程回调加载失败图，并记为加载失败
 */
class PostFailedResult(private val loadData: LoadData, private val bitmap: Bitmap) : Runnable {

    override fun run() {
        if (!loadData.isInterrupt) {
            loadData.callback(bitmap, loadData)
            loadData.sourceData?.loadFinish(false)
        }
    }
}
