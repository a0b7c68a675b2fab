/*
 * Checks, one rule at a time and without any UI, the album's lower layers under Robolectric with
 * native graphics, so bitmaps hold real pixels. It covers check counting and visible-range load
 * requests in SourceDataManager, and the md5-keyed disk cache with its closed state. It also
 * covers the memory-then-disk lookup of AlbumLoadUtils.loadBitmap, the private sample-size
 * computation reached by reflection, and the helpers zoomImage, scaleBitmap and formatTimeS. Each
 * test builds its own items, but the memory cache lives on the AlbumLoadUtils object and the disk
 * cache folder lives under the context's cache directory.
 */
package com.dh.usdk.support.ualbum

import android.graphics.Bitmap
import android.graphics.Color
import com.dh.usdk.support.ualbum.common.formatTimeS
import com.dh.usdk.support.ualbum.common.md5
import com.dh.usdk.support.ualbum.common.zoomImage
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.data.SourceDataManager
import com.dh.usdk.support.ualbum.loader.diskcache.AlbumLoadUtils
import com.dh.usdk.support.ualbum.loader.diskcache.DiskLruCache
import com.dh.usdk.support.ualbum.loader.memorycache.LruCacheData
import com.dh.usdk.support.ualbum.view.LoadData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Blank ARGB_8888 bitmap of the given size; the tests only read its size or draw into it
     * themselves.
     */
    private fun bitmap(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

    @Test
    fun checkCountCoversTheRestAtMaxCountAndVisibleRangeLoadsOnce() {
        // Manager with a limit of 2: per the assertions below, once two items are checked every
        // unchecked item stops being clickable.
        val manager = SourceDataManager(2)
        val items = List(3) { SourceData(Type.PIC, "p$it", manager).also(manager::add) }
        val told = mutableListOf<Pair<Int, Boolean>>()
        // Records each item's clickable callback as (index, value), so the test sees both which
        // items were told and in what order.
        items.forEachIndexed { i, it -> it.onNotifyClickStateChange = { c -> told += i to c } }
        items[0].isChecked = true
        items[1].isChecked = true
        items[1].isChecked = true                          // same value: counted once
        // Checking the second item reaches the limit, so all three items are told their new state
        // in list order, with item 2 getting false; the repeated check adds no extra round.
        assertEquals(listOf(true, true, false), items.map { it.clickable })
        assertEquals(listOf(0 to true, 1 to true, 2 to false), told)
        told.clear()
        // Dropping below the limit tells all three items again, now all true.
        items[0].isChecked = false
        assertEquals(listOf(true, true, true), items.map { it.clickable })
        assertEquals(listOf(0 to true, 1 to true, 2 to true), told)

        val shown = mutableListOf<Int>()
        // Each item records its index when it is asked to start loading after the grid stops.
        items.forEachIndexed { i, it -> it.onShowingAndStopListener = { shown += i } }
        // The range 1..7 reaches past the last index 2, so only items 1 and 2 are asked. The trace
        // of shown is 1, 2 here, nothing on the repeat, then 0, 2.
        manager.notifyListStopMessage(1, 7)
        manager.notifyListStopMessage(1, 2)                // loading: not asked again
        // Item 2 finishes with false and item 1 with true. The next stop over 0..2 asks items 0
        // and 2 but not item 1, so only a true finish keeps an item from being asked again.
        items[2].loadFinish(false)
        items[1].loadFinish(true)
        manager.notifyListStopMessage(0, 2)
        manager.notifyListStopMessage(-1, -1)              // empty grid
        assertEquals(listOf(1, 2, 0, 2), shown)
    }

    @Test
    fun diskCacheSavesUnderMd5OfOriginAndStopsWhenClosed() {
        // The cache sits in the app's cache directory. saveFile takes an already hashed key, while
        // getFileSavePathByOriginPath hashes the origin itself, giving cacheDir/ualbum/<md5>.
        val cache = DiskLruCache.open(context)
        cache.saveFile("content://x/1".md5(), byteArrayOf(1, 2, 3))
        assertEquals(File(context.cacheDir, "ualbum/" + "content://x/1".md5()).path, cache.getFileSavePathByOriginPath("content://x/1"))
        assertArrayEquals(byteArrayOf(1, 2, 3), File(cache.getFileSavePathByOriginPath("content://x/1")).readBytes())
        assertArrayEquals(byteArrayOf(1, 2, 3), cache.getFile("content://x/1".md5())!!.use { it.readBytes() })
        assertNull(cache.getFile("missing"))
        // After close, reads return null and saveFile stores nothing. The reopened cache shows
        // this by lacking the late key while still holding the entry written before close.
        cache.close()
        assertTrue(cache.isClosed)
        assertNull(cache.getFile("content://x/1".md5()))
        cache.saveFile("late", byteArrayOf(9))
        val reopened = DiskLruCache.open(context)
        assertNull(reopened.getFile("late"))
        assertArrayEquals(byteArrayOf(1, 2, 3), reopened.getFile("content://x/1".md5())!!.use { it.readBytes() })
    }

    @Test
    fun loadBitmapTriesMemoryThenDiskAndStopsWhenInterrupted() {
        val path = "content://media/external/images/media/rules"
        // The memory entry carries compress path and size 7x5; wanted starts without them and must
        // receive them on a memory hit.
        val cached = SourceData(Type.PIC, path, SourceDataManager(1)).apply { compressPath = "/c"; compressWidth = 7; compressHeight = 5 }
        val wanted = SourceData(Type.PIC, path, SourceDataManager(1))
        // Uses the same origin path as the cached entry, since both caches are keyed by it.
        val load = LoadData(path, 0, context, 96, wanted) { _, _ -> }
        assertNull(AlbumLoadUtils.loadBitmap(load))         // in neither cache
        val memory = bitmap(7, 5)
        // A memory hit returns the stored bitmap itself, and it copies the cached item's compress
        // fields onto the requesting item.
        AlbumLoadUtils.lruCache.add(path, LruCacheData(memory, cached))
        assertSame(memory, AlbumLoadUtils.loadBitmap(load))
        assertEquals(listOf("/c", 7, 5), listOf(wanted.compressPath, wanted.compressWidth, wanted.compressHeight))

        // Writes a 30x20 copy to the disk cache under the md5 of the path, so the lookup below can
        // fall through to it.
        AlbumLoadUtils.saveBitmapByDiskLruCache(context, path, bitmap(30, 20))
        memory.recycle()                                    // a recycled memory entry falls through to disk
        // Decoded from disk at its stored 30x20 size, and the requesting item's compressPath now
        // points at the disk file.
        val disk = AlbumLoadUtils.loadBitmap(load)!!
        assertEquals(listOf(30, 20), listOf(disk.width, disk.height))
        assertEquals(AlbumLoadUtils.getDiskLruCache(context)!!.getFileSavePathByOriginPath(path), wanted.compressPath)
        // With the interrupt flag set, the lookup returns null even though the disk copy still
        // exists.
        load.isInterrupt = true
        assertNull(AlbumLoadUtils.loadBitmap(load))
    }

    /**
     * computeSize is private in AlbumLoadUtils, so it is reached by reflection with primitive int
     * parameter types and invoked on the object instance itself.
     */
    private fun computeSize(w: Int, h: Int) = AlbumLoadUtils.javaClass
        .getDeclaredMethod("computeSize", Int::class.java, Int::class.java)
        .apply { isAccessible = true }.invoke(AlbumLoadUtils, w, h) as Int

    @Test
    fun computeSizeBySideRatioAndLongSide() {
        // Results depend on both the side ratio and the long side. The 4:3 cases grow with size,
        // from 2 at 1662x1246 to 20 at 12800x9600, while at 16:9 1920x1080 gives 3 and 320x180
        // gives 1.
        assertEquals(2, computeSize(100, 100))
        assertEquals(2, computeSize(1662, 1246))
        assertEquals(4, computeSize(1663, 1247))             // odd sides round up: 1664
        assertEquals(4, computeSize(3000, 4000))
        assertEquals(8, computeSize(6000, 4500))
        assertEquals(20, computeSize(12800, 9600))
        assertEquals(3, computeSize(1920, 1080))             // exactly 0.5625
        assertEquals(1, computeSize(320, 180))
        assertEquals(2, computeSize(8000, 1000))
        assertEquals(1, computeSize(1000, 400))
    }

    @Test
    fun zoomImageScalesToMinWidthKeepingAspect() {
        // Per these cases, zoomImage scales so the shorter side equals the argument, keeping
        // aspect: at 100, 200x400 becomes 100x200 and 400x200 becomes 200x100. An argument of 0,
        // or a shorter side already at 100, returns the same instance.
        val tall = bitmap(200, 400)
        assertSame(tall, tall.zoomImage(0))
        assertEquals(listOf(100, 200), tall.zoomImage(100).let { listOf(it.width, it.height) })
        assertEquals(listOf(200, 100), bitmap(400, 200).zoomImage(100).let { listOf(it.width, it.height) })
        val fits = bitmap(100, 300)
        assertSame(fits, fits.zoomImage(100))
        val wideFits = bitmap(300, 100)
        assertSame(wideFits, wideFits.zoomImage(100))
    }

    @Test
    fun scaleBitmapCropsTheCentre() {
        assertNull(AlbumLoadUtils.scaleBitmap(null, 1, 1))
        val square = bitmap(50, 50)
        assertSame(square, AlbumLoadUtils.scaleBitmap(square, 50, 50))
        assertSame(square, AlbumLoadUtils.scaleBitmap(square, 80, 80))         // smaller than the target: kept
        // The source is 200x300 red with a blue band over rows 50 to 249. A centred 200x200 crop
        // spans exactly those rows, so both of its corners must be blue.
        val source = bitmap(200, 300).apply { eraseColor(Color.RED); for (x in 0 until 200) for (y in 50 until 250) setPixel(x, y, Color.BLUE) }
        // The false fourth argument keeps the source bitmap alive; the default call below recycles
        // it.
        val kept = AlbumLoadUtils.scaleBitmap(source, 200, 200, false)!!
        assertEquals(listOf(200, 200, Color.BLUE, Color.BLUE), listOf(kept.width, kept.height, kept.getPixel(0, 0), kept.getPixel(199, 199)))
        assertFalse(source.isRecycled)
        AlbumLoadUtils.scaleBitmap(source, 200, 200)
        assertTrue(source.isRecycled)
    }

    @Test
    fun formatTimeSShowsHoursOnlyFromOneHour() {
        // Below one hour seconds show as mm:ss, and from 3600 on as hh:mm:ss; for example, 3725 s
        // is 1 h 2 min 5 s, so it shows 01:02:05.
        assertEquals(listOf("00:00", "01:05", "59:59", "01:00:00", "01:02:05", "10:00:00"),
            listOf(0L, 65L, 3599L, 3600L, 3725L, 36000L).map(::formatTimeS))
    }
}
