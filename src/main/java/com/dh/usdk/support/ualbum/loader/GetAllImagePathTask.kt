/*
 * Runs AlbumLoadUtils.startLoad with type and maxCount on whatever thread runs it, then posts the
 * list to handler, so callback runs on the handler's thread.
 */
package com.dh.usdk.support.ualbum.loader

import android.content.Context
import android.os.Handler
import com.dh.usdk.support.ualbum.loader.data.SourceDataManager
import com.dh.usdk.support.ualbum.loader.diskcache.AlbumLoadUtils

/**
 * 在工作线程读取媒体库，结果交给 handler 所在线程回调
 */
class GetAllImagePathTask(
    private val context: Context,
    private val type: Int,
    private val maxCount: Int,
    private val handler: Handler,
    private val callback: (SourceDataManager) -> Unit
) : Runnable {

    override fun run() {
        val result = AlbumLoadUtils.startLoad(context, type, maxCount)
        handler.post { callback(result) }
    }
}
