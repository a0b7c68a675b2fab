package com.dh.usdk.support.ualbum.loader

import com.dh.usdk.support.ualbum.common.getMainHandler
import com.dh.usdk.support.ualbum.loader.diskcache.AlbumLoadUtils
import com.dh.usdk.support.ualbum.view.LoadData

/**
 * 先查内存缓存再查磁盘缓存，结果（都没有时为 null）回到主线程
 * The disk copy is uncropped, so it is cut to the same centred square as the origin path gives.
 */
class CacheDiskImageTask(private val loadData: LoadData) : Runnable {

    override fun run() {
        val bitmap = AlbumLoadUtils.loadBitmap(loadData)?.let {
            val short = it.width.coerceAtMost(it.height)
            AlbumLoadUtils.scaleBitmap(it, short, short)
        }
        getMainHandler().post(PostLoadedResult(loadData, bitmap))
    }
}
