/*
 * Finds local pictures and videos through MediaStore and turns them into bitmaps through a memory
 * cache, a disk cache and fresh decodes. startLoad queries both tables into one SourceDataManager
 * sorted newest first. On releases above P each entry's path is a content URI built from the row
 * id; below that it is the file path from the DATA column, and each decode method branches on the
 * same SDK check to open it. loadBitmap tries lruCache and then the disk cache, imageCompress and
 * videoThumbBitmap decode anew, and saveBitmapByDiskLruCache writes results to disk. The shared
 * disk cache opens lazily, onPause flushes it, onDestroy closes it, and the next getDiskLruCache
 * call reopens it.
 */
package com.dh.usdk.support.ualbum.loader.diskcache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.annotation.WorkerThread
import com.dh.usdk.support.ualbum.ShowType
import com.dh.usdk.support.ualbum.common.fileExist
import com.dh.usdk.support.ualbum.common.md5
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.data.SourceDataManager
import com.dh.usdk.support.ualbum.loader.memorycache.BitmapLruCache
import com.dh.usdk.support.ualbum.view.LoadData
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

object AlbumLoadUtils {

    /**
     * Shared in-memory bitmap cache keyed by path; in this object it is only read, by loadBitmap.
     */
    val lruCache = BitmapLruCache.create()

    // 加载媒体文件过程统一调用
    fun startLoad(context: Context, type: Int, maxCount: Int): SourceDataManager {
        // Both loaders add into this one list, so pictures and videos end up mixed before the sort
        // below.
        val resultData = SourceDataManager(maxCount)
        // type is a bit mask: each flag is tested on its own, so a type carrying both PICTURE and
        // AUDIO loads pictures first, then video rows.
        if (ShowType.PICTURE and type == ShowType.PICTURE) {
            picLoad(context, resultData)
        }

        if (ShowType.AUDIO and type == ShowType.AUDIO) {
            audioLoad(context, resultData)
        }
        // 按修改时间倒序
        Collections.sort(resultData) { o1, o2 -> o2.modifyTime.compareTo(o1.modifyTime) }
        return resultData
    }

    // 加载视频
    private fun audioLoad(context: Context, resultData: SourceDataManager) {
        try {
            // Reads MediaStore video rows whose MIME type is any of the ten listed, newest
            // modification first; each row becomes a SourceData tagged Type.AUDIO.
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val columns = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED)

            val mimeArray = arrayOf("video/mp4", "video/3gp", "video/aiv", "video/rmvb", "video/vob", "video/flv", "video/mkv", "video/mov", "video/mpg", "video/webm")

            val cursor = context.contentResolver.query(
                uri, columns,
                "mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=?", mimeArray, MediaStore.Video.Media.DATE_MODIFIED + " DESC "
            )

            cursor?.run {
                while (moveToNext()) {
                    val videoId = getInt(getColumnIndex(MediaStore.Video.Media._ID))
                    // Above P the path is EXTERNAL_CONTENT_URI with the row id appended, which
                    // decoders open through the content resolver; at P and below it is the raw
                    // file path.
                    val path =
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(videoId.toString()).build().toString()
                        } else {
                            getString(getColumnIndex(MediaStore.Video.Media.DATA))
                        }
                    // DURATION is in milliseconds, so during holds whole seconds: 95500 becomes
                    // 95.
                    val duration = getLong(getColumnIndex(MediaStore.Video.Media.DURATION)) / 1000
                    // DATE_ADDED is in seconds; times 1000 gives milliseconds, the same scale
                    // picLoad uses, so the shared sort in startLoad compares like values.
                    val date = getLong(getColumnIndex(MediaStore.Video.Media.DATE_ADDED)) * 1000
                    // Only file paths can be checked on disk; content URIs on newer releases are
                    // kept without a check.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && (path == null || fileExist(path).not()))
                        continue
                    val sourceData = SourceData(Type.AUDIO, path ?: "", resultData)
                    sourceData.modifyTime = date
                    sourceData.during = duration
                    resultData.add(sourceData)
                }
                close()
            }

        } catch (e: Exception) {
            // A failing query or row ends video loading only; entries already added stay in the
            // list.
            e.printStackTrace()
        }
    }

    // 加载图片
    private fun picLoad(context: Context, resultData: SourceDataManager) {
        // Same scheme as the video loader, limited to jpeg, jpg and png rows.
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val columns = arrayOf(MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATA
        )

        val mimeArray = arrayOf("image/jpeg", "image/jpg", "image/png")

        val cursor = context.contentResolver.query(
            uri,
            columns,
            "mime_type=? or mime_type=? or mime_type=?",
            mimeArray,
            "date_modified desc"
        )
        // use closes the cursor, also when a row fails.
        cursor?.use { it.run {
            while (moveToNext()) {
                // 获取图片的路径
                val pathIndex = getColumnIndex(MediaStore.Images.Media.DATA)
                val imgIndex = getColumnIndex(MediaStore.Images.Media._ID)
                // Seconds to milliseconds, matching the video entries' modifyTime.
                val date = getLong(getColumnIndex(MediaStore.Images.Media.DATE_ADDED)) * 1000
                val value: String
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    // The numeric row id becomes the last URI segment.
                    val cValue = getInt(imgIndex)
                    value =
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                            .appendPath(cValue.toString())
                            .build().toString()

                    val sourceData = SourceData(Type.PIC, value, resultData)
                    sourceData.modifyTime = date
                    resultData.add(sourceData)
                } else {
                    // A row without a file path is skipped, as the video branch does.
                    value = getString(pathIndex) ?: continue
                    // Files that no longer exist on disk are left out.
                    if (fileExist(value)) {
                        val sourceData = SourceData(Type.PIC, value, resultData)
                        sourceData.modifyTime = date
                        resultData.add(sourceData)
                    }
                }
            }
        } }

    }

    @JvmStatic
    @WorkerThread
    fun loadBitmap(loadData: LoadData, byLruCache: Boolean = true): Bitmap? {
        // A memory hit counts only if its bitmap is not recycled; the cached sourceData is then
        // handed to copy on the caller's sourceData and no disk access happens.
        if (byLruCache) {
            val lruCacheData = lruCache.getCache(loadData.path)
            if (lruCacheData != null && lruCacheData.bitmap.isRecycled.not()) {
                Log.d(TAG, "在 lruCacheBitmap 中找到了 " + loadData.path)
                lruCacheData.sourceData?.apply {
                    loadData.sourceData?.copy(this)
                }
                return lruCacheData.bitmap
            }
        }

        // The interrupt is checked only after the memory lookup, so an interrupted request can
        // still get a bitmap already in memory.
        if (loadData.isInterrupt) {
            Log.d(TAG, "${loadData.path} 被拦截了")
            return null
        }

        val diskLruCacheBitmap = getDiskLruCacheData(loadData.context, loadData.path)

        if (diskLruCacheBitmap != null) {
            Log.d(TAG, "在 DiskLruCacheBitmap 中找到了 " + loadData.path)
            loadData.sourceData?.run {
                // compressPath is the disk cache file for this path, or empty when the cache could
                // not be opened.
                compressPath = getDiskLruCache(loadData.context)?.getFileSavePathByOriginPath(loadData.path) ?: ""
                compressWidth = diskLruCacheBitmap.width
                compressHeight = diskLruCacheBitmap.height
            }
            return diskLruCacheBitmap
        }
        // Null means neither cache had the path; the caller has to decode it anew.
        return null
    }

    // 计算压缩倍率
    @WorkerThread
    fun imageCompress(loadData: LoadData): Bitmap? {
        val options = BitmapFactory.Options()
        // The first pass reads sizes only, filling outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true // 只解码图片边框
        options.inPreferredConfig = Bitmap.Config.RGB_565 // 设置解码格式 => 节省内存
        if (loadData.isInterrupt) {
            Log.d(TAG, "${loadData.path} 被拦截了")
            return null
        }
        val st = System.currentTimeMillis()
        Log.d(TAG, "第一次 decode $loadData , " + loadData.path + " , " + loadData.isInterrupt + " ， " + System.currentTimeMillis() + " ," + Thread.currentThread())
        decodeBitmapFromImagePath(loadData.context, loadData.path, options)
        Log.d(TAG, "第一次 decode 结束，需要压缩  $loadData , " + loadData.path + " , " + loadData.isInterrupt + " ， " + System.currentTimeMillis() + " ," + Thread.currentThread())
        // computeSize turns the real dimensions into a sample factor; see the examples there.
        val compressSize = computeSize(options.outWidth, options.outHeight)
        Log.d(TAG, "option size $compressSize")
        options.inSampleSize = compressSize // 根据压缩倍率压缩
        options.inJustDecodeBounds = false // 读取图片中的像素信息
        // Checked again between passes so an interrupted request skips the costly pixel decode.
        if (loadData.isInterrupt) {
            Log.d(TAG, "${loadData.path} 被拦截了")
            return null
        }
        Log.d(TAG, "第二次 decode $loadData , " + loadData.path + " , " + loadData.isInterrupt + " , 费时 ${System.currentTimeMillis() - st} , ${System.currentTimeMillis()}")


        // Second pass with inJustDecodeBounds off and the sample size set returns the reduced
        // bitmap.
        val bitmap = decodeBitmapFromImagePath(loadData.context, loadData.path, options)

        Log.d(TAG, "decode完了，费时 ${System.currentTimeMillis() - st}  ， ${System.currentTimeMillis()}")

        // A failed decode returns null and leaves sourceData untouched.
        if (bitmap != null) {
            loadData.sourceData?.run {
                compressWidth = bitmap.width
                compressHeight = bitmap.height
            }
        }
        return bitmap
    }

    private fun decodeBitmapFromImagePath(context: Context, imagePath: String, options: BitmapFactory.Options): Bitmap? {
        var img: Bitmap? = null
        // Locks on the path string object, so decodes sharing that object run one at a time.
        synchronized(imagePath) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                try {
                    val pfd = context.contentResolver.openFileDescriptor(Uri.parse(imagePath), "r")
                    // A null descriptor or a failed decode is caught and printed, leaving img
                    // null.
                    img = BitmapFactory.decodeFileDescriptor(pfd!!.fileDescriptor, null, options)
                    pfd.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                img = BitmapFactory.decodeFile(imagePath, options)
            }
        }
        return img
    }

    /**
     * Picks a sample factor from the long side and the short-to-long ratio of the even-rounded
     * size.
     */
    private fun computeSize(srcWidth: Int, srcHeight: Int): Int {
        // Odd sides round up: 1079 becomes 1080.
        val evenWidth = if (srcWidth % 2 == 1) srcWidth + 1 else srcWidth
        val evenHeight = if (srcHeight % 2 == 1) srcHeight + 1 else srcHeight
        val longSide = max(evenWidth, evenHeight)
        val shortSide = min(evenWidth, evenHeight)
        val scale = shortSide.toFloat() / longSide
        // Example 3000x4000: ratio 0.75, long side 4000 is under 4990, so 4.
        return if (scale <= 1 && scale > 0.5625) {
            when {
                longSide < 1664 -> 2
                longSide < 4990 -> 4
                longSide in 4991..10239 -> 8
                else -> longSide / 640
            }
        } else if (scale <= 0.5625 && scale > 0.5) {
            if (longSide / 640 == 0)
                1
            else
                longSide / 640
        } else {
            // Example 1000x3000: ratio about 0.333, 640 / 0.333 is about 1920, 3000 / 1920 = 1.56,
            // rounded up to 2.
            ceil(longSide.toDouble() / (640.0 / scale)).toInt()
        }
    }

    // 加载视频封面缩略

    @WorkerThread
    fun videoThumbBitmap(loadData: LoadData): Bitmap? {
        var bitmap: Bitmap? = null
        val mmr = MediaMetadataRetriever()
        Log.d(TAG, "第一次 decode 视频 $loadData , " + loadData.path + " , " + loadData.isInterrupt)
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                mmr.setDataSource(loadData.path)
                // From O_MR1 the frame is scaled to fit a square of loadData.width on both sides;
                // older releases get the full-size frame.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    bitmap = mmr.getScaledFrameAtTime(
                        0L,
                        MediaMetadataRetriever.OPTION_NEXT_SYNC,
                        loadData.width,
                        loadData.width
                    )
                } else {
                    bitmap = mmr.frameAtTime
                }
            } else {
                // Above P the path is a content URI, so it is opened as a descriptor instead of
                // passed as a path.
                val pfd = loadData.context.contentResolver.openFileDescriptor(Uri.parse(loadData.path), "r")
                // The descriptor may be closed once setDataSource returns; use closes it also when
                // that throws.
                pfd.use { mmr.setDataSource(it?.fileDescriptor) }
                bitmap = mmr.getScaledFrameAtTime(
                    0L,
                    MediaMetadataRetriever.OPTION_NEXT_SYNC,
                    loadData.width,
                    loadData.width
                )
            }

            Log.d(TAG, "第二次 decode 视频 $loadData , " + loadData.path + " , " + loadData.isInterrupt)
            // No frame means null is returned at once, before sourceData is touched.
            if (bitmap == null)
                return bitmap
            if (loadData.isInterrupt.not()) {
                // 保存到 sourceData
                loadData.sourceData?.run {
                    // compressPath names where the disk cache keeps this path; this method itself
                    // writes nothing to disk.
                    compressPath = getDiskLruCache(loadData.context)?.getFileSavePathByOriginPath(loadData.path) ?: ""
                    compressWidth = bitmap.width
                    compressHeight = bitmap.height
                }
            } else {
                // An interrupted request drops the decoded frame and returns null.
                bitmap = null
                Log.d(TAG, "${loadData.path} 被拦截了")
            }


        } catch (ex: Exception) {
            // Any error is printed and whatever bitmap is held so far is returned.
            ex.printStackTrace()
        } finally {
            // Runs on every exit, including the early return above.
            mmr.release()
        }
        return bitmap
    }

    /**
     * Center-crops to width by height. Example: 400x300 to 200x200 gives x = 100, y = 50.
     */
    fun scaleBitmap(bitmap: Bitmap?, width: Int, height: Int, isRecycle: Boolean = true): Bitmap? {
        bitmap ?: return null

        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        if (bitmapWidth == width && bitmapHeight == height) {
            return bitmap
        }

        val x = (bitmapWidth - width) / 2
        val y = (bitmapHeight - height) / 2

        // Integer halving can give zero offsets for unequal sizes: 401x300 to 400x300 returns the
        // original uncropped.
        if (x == 0 && y == 0)
            return bitmap

        val newBitmap: Bitmap = try {
            // 可能会出现OOM
            Bitmap.createBitmap(bitmap, x, y, width, height)   //拦截不想要的部分图片 => 新建拦截区域图片
        } catch (e: OutOfMemoryError) {
            // On memory failure the original is returned and not recycled.
            return bitmap
        } catch (e: IllegalArgumentException) {
            // So is one smaller than the target, which has nothing to cut.
            return bitmap
        }

        // The source is recycled only after a successful crop, so with isRecycle true the caller
        // must use the returned bitmap only.
        if (isRecycle) {
            try {
                bitmap.recycle()   //清除原图片
            } catch (e: OutOfMemoryError) {
                return newBitmap
            }
        }
        return newBitmap
    }

    private var diskLruCache: DiskLruCache? = null

    /**
     * Always goes through the init check, so a closed cache is reopened here; null if opening
     * failed.
     */
    fun getDiskLruCache(context: Context): DiskLruCache? {
        initDiskLruCacheIfNeeded(context)
        return diskLruCache
    }

    private fun initDiskLruCacheIfNeeded(context: Context) {
        if (diskLruCache == null || diskLruCache!!.isClosed) {
            try {
                // An open failure is swallowed and leaves the field null, so every caller reaches
                // the cache through ?. and skips cache work.
                diskLruCache = DiskLruCache.open(context)
            } catch (e: Exception) {
            }
        }
    }

    private const val TAG = "ualbum"

    fun onPause() {
        try {
            if (diskLruCache != null && diskLruCache!!.isClosed.not())
                // Flush only while open; errors are ignored.
                diskLruCache?.flush()
        } catch (e: Exception) {
        }
    }

    fun onDestroy() {
        try {
            if (diskLruCache != null && diskLruCache!!.isClosed.not())
                // After close, the next getDiskLruCache call opens a fresh instance.
                diskLruCache?.close()
        } catch (e: Exception) {
        }
    }

    @WorkerThread
    fun saveBitmapByDiskLruCache(context: Context, path: String, bitmap: Bitmap) {
        synchronized(path){
            // A recycled bitmap cannot be compressed, so nothing is saved for it.
            if (bitmap.isRecycled.not()) {
                val stream = ByteArrayOutputStream()
                // Encoded in memory as WEBP at quality 75, then stored under the md5 of the path;
                // with no cache the bytes are dropped.
                bitmap.compress(Bitmap.CompressFormat.WEBP, 75, stream)
                getDiskLruCache(context)?.saveFile(path.md5(), stream.toByteArray())
            }
        }
    }

    private fun getDiskLruCacheData(context: Context, path: String): Bitmap? {
        val diskLruCache = getDiskLruCache(context)
        if (diskLruCache != null) {
            // The file for the origin path must exist before the md5-keyed entry is read; the
            // stream is closed after decoding, and undecodable data yields null.
            if (diskLruCache.getFileSavePathByOriginPath(path)?.let { File(it).exists() } == true) {
                return diskLruCache.getFile(path.md5())?.let { file ->
                    BitmapFactory.decodeStream(file).apply { file.close() }
                }
            }
        }
        return null
    }

}
