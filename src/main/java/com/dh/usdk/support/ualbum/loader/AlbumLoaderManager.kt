/*
 * Loads album thumbnails in the background and hands them to the main thread, using one shared
 * singleton. The handler on the origin thread only puts LoadData into originTasksQueue. Three
 * runnables on LOAD_DISK_IMAGE_EXECUTOR take items from that queue. Each one decodes the source,
 * saves the original through the disk LRU cache, records its compressPath, and posts a square
 * bitmap or the failed bitmap to the main handler. It then submits itself again. The ordinary work
 * thread sends LoadData messages to CACHE_DISK_IMAGE_EXECUTOR and runs the path-listing tasks.
 */
package com.dh.usdk.support.ualbum.loader

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.dh.usdk.support.ualbum.common.OriginTasksQueue
import com.dh.usdk.support.ualbum.common.getFailedBitmap
import com.dh.usdk.support.ualbum.common.getMainHandler
import com.dh.usdk.support.ualbum.common.zoomImage
import com.dh.usdk.support.ualbum.loader.data.SourceDataManager
import com.dh.usdk.support.ualbum.loader.diskcache.AlbumLoadUtils
import com.dh.usdk.support.ualbum.loader.memorycache.LruCacheData
import com.dh.usdk.support.ualbum.view.LoadData
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AlbumLoaderManager private constructor() {

    /**
     * The JVM creates the singleton the first time Holder is touched, which happens through
     * getInstance, so that first call starts both HandlerThreads and the three load loops.
     */
    object Holder {
        val holder = AlbumLoaderManager()
    }

    companion object {

        const val WORK_THREAD_NAME = "ualbum_work_thread"
        const val ORIGIN_WORK_THREAD_NAME = "ualbum_origin_work_thread"


        /**
         * Each pool has exactly three threads and an unbounded queue, so extra submissions wait
         * and are never rejected.
         */
        val LOAD_DISK_IMAGE_EXECUTOR: ExecutorService = ThreadPoolExecutor (3, 3, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
        val CACHE_DISK_IMAGE_EXECUTOR: ExecutorService = ThreadPoolExecutor (3, 3, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

        fun getInstance(): AlbumLoaderManager = Holder.holder

    }

    val mWorkHandler: Handler
    val originTasksQueue: OriginTasksQueue
    val mLoadOriginWorkHandler: Handler

    init {

        val workThread = HandlerThread(WORK_THREAD_NAME)
        workThread.start()
        val looper = workThread.looper
        // It accepts any message, but only a LoadData in obj is acted on, and then only by
        // submitting a CacheDiskImageTask.
        mWorkHandler = Handler(looper){
            if (it.obj is LoadData) {
                val loadData = it.obj as LoadData

                CACHE_DISK_IMAGE_EXECUTOR.submit(CacheDiskImageTask(loadData))

            }
            return@Handler true
        }

        originTasksQueue = OriginTasksQueue()


        val originWorkThread = HandlerThread(ORIGIN_WORK_THREAD_NAME)
        originWorkThread.start()
        val originLooper = originWorkThread.looper
        // Work from this handler never decodes anything here. It only enqueues, and the loops
        // below drain the queue.
        mLoadOriginWorkHandler = Handler(originLooper){
            if (it.obj is LoadData) {
                val loadData = it.obj as LoadData
                originTasksQueue.add(loadData)

            }
            return@Handler true
        }
    }

    fun getAllImagePath(context: Context, type: Int, maxCount: Int, callback: (SourceDataManager) -> Unit){
        // The callback is delivered on the caller's looper when there is one, and otherwise on the
        // main looper.
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        mWorkHandler.post(GetAllImagePathTask(context,type,maxCount,handler,callback))
    }


    private fun addNextTask(){
        LOAD_DISK_IMAGE_EXECUTOR.submit(originWorkRunnable)
    }

    /**
     * Each run handles at most one queued item and then resubmits itself on every exit path, so
     * each loop keeps running for the life of the process.
     */
    private val originWorkRunnable = object : Runnable{

        override fun run() {
            val loadData = originTasksQueue.poll()

            if (loadData == null) {
                addNextTask()
                return
            }

            if (loadData.isInterrupt) {
                addNextTask()
                return
            }

            // The source type picks the decoder, and any other type, or a missing sourceData,
            // gives null and takes the failure path.
            val originBitmap: Bitmap? = when(loadData.sourceData?.type){
                Type.PIC -> AlbumLoadUtils.imageCompress(loadData)
                Type.AUDIO -> AlbumLoadUtils.videoThumbBitmap(loadData)
                else -> null
            }
            val bitmap = originBitmap?.zoomImage(loadData.width)

            if (originBitmap == null || bitmap == null) {

                val failedBitmap = loadData.context.getFailedBitmap()

                getMainHandler().post(PostFailedResult(loadData,failedBitmap))
                addNextTask()
                return
            }

            // This is the shorter side. A 400×300 bitmap gives 300, so a 300×300 bitmap is
            // requested.
            val short = bitmap.width.coerceAtMost(bitmap.height)

            val subBitmap = AlbumLoadUtils.scaleBitmap(bitmap, short, short, true)

            val startTime = System.currentTimeMillis()

            Log.d("ualbum7","开始存 disk ${originBitmap}")


            // The original is saved only if it is not recycled. The resulting path is written both
            // to this LoadData's sourceData and to any entry already in the memory cache for the
            // same path.
            if (!originBitmap.isRecycled) {
                //保存到本地
                AlbumLoadUtils.saveBitmapByDiskLruCache(loadData.context, loadData.path, originBitmap)
                val diskLruCache = AlbumLoadUtils.getDiskLruCache(loadData.context)
                val compressPath = diskLruCache?.getFileSavePathByOriginPath(loadData.path)
                compressPath?.let {
                    loadData.sourceData?.compressPath = it
                    AlbumLoadUtils.lruCache.getCache(loadData.path)?.sourceData?.compressPath = it
                }
            }


            Log.d("ualbum7","存本地结束了，费时：${System.currentTimeMillis() - startTime}")

            // A failure here still happens after the disk save above, so the compressPath may
            // already be set.
            if (subBitmap == null) {

                val failedBitmap = loadData.context.getFailedBitmap()
                getMainHandler().post(PostFailedResult(loadData,failedBitmap))
                addNextTask()
                return

            } else {
                Log.d("ualbum","开始回调 ${loadData.path} , ${System.currentTimeMillis()}")

                getMainHandler().post(PostLoadedResult(loadData,subBitmap))


                // The same square bitmap that was posted to the UI is also cached under the
                // original path.
                AlbumLoadUtils.lruCache.add(loadData.path,LruCacheData(subBitmap,loadData.sourceData))
                Log.d("ualbum7","lrucache 添加成功 ${loadData.path} , ${System.currentTimeMillis()} , $originBitmap")
            }

            addNextTask()
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so this block must stay
     * after originWorkRunnable; if it came earlier, the runnable would not be assigned yet.
     */
    init {
        // start three concurrent load loops
        addNextTask()
        addNextTask()
        addNextTask()
    }
}
