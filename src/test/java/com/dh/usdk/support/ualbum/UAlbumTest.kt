/*
 * Drives the album end to end on Robolectric, with a content provider under the media authority
 * holding pictures and videos written as real JPEG files. UAlbum.init reads those files once
 * permissions are granted or refused, and open shows the UAlbumDialog grid, whose cells the tests
 * tap, check and inspect. Thumbnail loading runs off the main thread, so the helpers alternate
 * idling the main looper with short sleeps until the expected state appears. Further tests follow
 * the preview and camera activities by feeding their result intents back to the host activity. The
 * last test checks that onPause and onDestroy flush and close the disk cache, which
 * getDiskLruCache then reopens.
 */
package com.dh.usdk.support.ualbum

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dh.usdk.support.ualbum.common.getDefaultBitmap
import com.dh.usdk.support.ualbum.common.getFailedBitmap
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.diskcache.AlbumLoadUtils
import com.dh.usdk.support.ualbum.view.LoadData
import com.dh.usdk.support.ualbum.view.UAlbumCameraActivity
import com.dh.usdk.support.ualbum.view.UAlbumDialog
import com.dh.usdk.support.ualbum.view.UAlbumPreviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import com.dh.usdk.support.upermission.R as PR

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UAlbumTest {
    /**
     * Registers the provider under the media authority, so the MediaStore collection URIs used
     * below resolve to it; keeping the reference lets a test set its full flag.
     */
    private val media = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val resolver = activity.contentResolver
    /**
     * These hold what the open callback returned: the list handed back and whether it was
     * confirmed. Tests reset confirmed to null when they need to see a fresh call.
     */
    private var items: List<SourceData>? = null
    private var confirmed: Boolean? = null

    @Before
    fun setUp() {
        AlbumLoadUtils.onDestroy()                              // the disk cache reopens in this test's cache folder
        // Robolectric's native graphics set up their JNI class references on the first decode from a file
        // descriptor; on a loader thread that first use aborts the JVM, so it happens here on the main thread.
        jpeg(1, 1).inputStream().use { BitmapFactory.decodeFileDescriptor(it.fd) }
    }

    /**
     * Runs main-looper tasks that fall due within the next 50 ms of virtual time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun idleUntil(cond: () -> Boolean) {
        // Runs up to 500 rounds of idling plus a 10 ms real sleep, giving loader threads time to
        // post their results, and then fails the test.
        repeat(500) { idle(); if (cond()) return; Thread.sleep(10) }
        fail("timed out")
    }

    /**
     * Writes a solid-colour JPEG at quality 90 to a temp file, so decoding yields pixels close to
     * that colour despite lossy compression.
     */
    private fun jpeg(w: Int, h: Int, color: Int = Color.BLUE) = File.createTempFile("img", ".jpg").apply {
        outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * Inserts a row pointing at the file with the given MIME type and timestamps, with duration in
     * milliseconds. The returned content URI string is what the album later reports as originPath.
     */
    private fun add(collection: Uri, file: File, mime: String, added: Long, durationMs: Long = 0): String =
        resolver.insert(collection, ContentValues().apply {
            put("_data", file.path); put("mime_type", mime); put("date_added", added); put("date_modified", added); put("duration", durationMs)
        }).toString()

    private fun image(added: Long, w: Int = 300, h: Int = 200, color: Int = Color.BLUE) =
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg(w, h, color), "image/jpeg", added)

    /**
     * Grants the listed permissions before init, then waits for the callback. With no grants only
     * one idle runs, since a reason dialog then waits for the user and the callback may stay null.
     */
    private fun init(config: UAlbumConfig, vararg grant: String): Pair<UAlbum, Boolean?> {
        shadowOf(activity.application).grantPermissions(*grant)
        val album = UAlbum()
        var ok: Boolean? = null
        album.init(activity, config) { ok = it }
        if (grant.isNotEmpty()) idleUntil { ok != null } else idle()
        return album to ok
    }

    /**
     * Camera cells load nothing, so only the other items must have finished, whether with success
     * or failure.
     */
    private fun loaded(album: UAlbum) = album.sourceData!!.all {
        it.type == Type.CAMERA || it.loadState == SourceData.LoadState.SUCCESS || it.loadState == SourceData.LoadState.FAILED
    }

    /** Opens the grid and waits for its thumbnails, so no decoding outlives the test. */
    private fun open(album: UAlbum): UAlbumDialog {
        album.open(activity) { list, sure -> items = list; confirmed = sure }
        idleUntil { loaded(album) }
        return ShadowDialog.getLatestDialog() as UAlbumDialog
    }

    /**
     * Row view of the bound holder at that adapter position.
     */
    private fun cell(dialog: UAlbumDialog, i: Int): View =
        dialog.findViewById<RecyclerView>(R.id.control_grid).findViewHolderForAdapterPosition(i)!!.itemView

    private fun box(dialog: UAlbumDialog, i: Int) = cell(dialog, i).findViewById<CheckBox>(R.id.grid_checkbox)
    /**
     * A visible cover marks a cell that cannot be checked, which the tests see once maxCount is
     * reached.
     */
    private fun covered(dialog: UAlbumDialog, i: Int) = cell(dialog, i).findViewById<View>(R.id.v_cover).visibility == View.VISIBLE
    private fun thumb(dialog: UAlbumDialog, i: Int) = (cell(dialog, i).findViewById<ImageView>(R.id.grid_img).drawable as BitmapDrawable).bitmap

    /**
     * Clicks and then idles, so work posted by the click has run before the next assertion.
     */
    private fun tap(view: View) { view.performClick(); idle() }

    @Test
    fun a1_initLoadsPicturesAndVideosNewestFirst() {
        // Rows are added out of date order: the gif at 4000 is newest but is not expected, then
        // the video at 3000 lasting 65.4 s, then images at 2000 and 1000.
        val old = image(1_000)
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg(10, 10), "image/gif", 4_000)
        val video = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, jpeg(10, 10), "video/mp4", 3_000, 65_400)
        val new = image(2_000)
        // AUDIO here brings in the video collection, whose items come back as Type.AUDIO.
        val (album, ok) = init(UAlbumConfig(ShowType.PICTURE or ShowType.AUDIO), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals(true, ok)
        val data = album.sourceData!!
        // Sorted newest first, video (3000), new (2000), old (1000), with the image/gif row left
        // out.
        assertEquals(listOf(video, new, old), data.map { it.originPath })
        assertEquals(listOf(Type.AUDIO, Type.PIC, Type.PIC), data.map { it.type })
        // 65 400 ms is reported as 65 whole seconds, and the date_added of 3000 as 3 000 000, that
        // is, times 1000.
        assertEquals(65L, data[0].during)
        assertEquals(3_000_000L, data[0].modifyTime)

        // PICTURE alone leaves the video row out.
        val (pics, _) = init(UAlbumConfig(ShowType.PICTURE), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals(listOf(new, old), pics.sourceData!!.map { it.originPath })
    }

    @Test
    fun a1_reasonDialogFirstAndRefusalGivesFalse() {
        image(1_000)
        var ok: Boolean? = null
        // No permission is granted, so init first shows a reason dialog from the permission
        // library, titled with the album's own string; cancelling it ends init with false.
        UAlbum().init(activity, UAlbumConfig(ShowType.PICTURE)) { ok = it }
        idle()
        val reason = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.dh_album_permission_forward_title), reason.findViewById<TextView>(PR.id.tv_title).text.toString())
        tap(reason.findViewById(PR.id.tv_cancel))
        assertEquals(false, ok)
    }

    @Test
    fun a2_gridChecksUpToMaxCountThenDoneReturnsChecked() {
        val paths = listOf(image(3_000), image(2_000), image(1_000))
        // maxCount is 2 with a camera cell, so the grid holds the camera at position 0 and the
        // three images after it, newest first.
        val (album, _) = init(UAlbumConfig(ShowType.PICTURE or ShowType.CAMERA, 2), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val dialog = open(album)
        val grid = dialog.findViewById<RecyclerView>(R.id.control_grid)
        assertEquals(4, grid.adapter!!.itemCount)
        assertEquals(Type.CAMERA.value, grid.adapter!!.getItemViewType(0))
        assertNull(cell(dialog, 0).findViewById<View>(R.id.grid_checkbox))

        tap(cell(dialog, 1).findViewById(R.id.grid_img))        // image tap checks and the box shows it
        assertTrue(box(dialog, 1).isChecked)
        // Tapping the box's parent area also checks the cell.
        tap(cell(dialog, 2).findViewById(R.id.rl_checkbox_parent))
        assertTrue(box(dialog, 2).isChecked)
        assertTrue(covered(dialog, 3))                          // maxCount reached
        assertFalse(covered(dialog, 1) || covered(dialog, 2))
        // The box of a covered cell does not take the check.
        tap(box(dialog, 3))
        assertFalse(box(dialog, 3).isChecked)
        tap(box(dialog, 1))                                     // unchecking frees the rest
        assertFalse(covered(dialog, 3))
        tap(box(dialog, 3))
        assertTrue(box(dialog, 3).isChecked)

        dialog.findViewById<CheckBox>(R.id.cb_yt).isChecked = true
        // Tapping tip_text confirms: the checked items come back in grid order, from cells 2 and
        // 3, together with true, and the dialog closes.
        tap(dialog.findViewById(R.id.tip_text))
        assertEquals(listOf(paths[1], paths[2]), items!!.map { it.originPath })
        assertEquals(true, confirmed)
        assertFalse(dialog.isShowing)

        open(album)                                             // a new open starts with nothing checked
        assertEquals(4, album.sourceData!!.size)
        assertTrue(album.sourceData!!.none { it.isChecked })
    }

    @Test
    fun a2_quitBackAndOpenBeforeInitReturnNull() {
        UAlbum().open(activity) { list, sure -> items = list; confirmed = sure }
        assertNull(items); assertEquals(false, confirmed)

        image(1_000)
        val (album, _) = init(UAlbumConfig(ShowType.PICTURE), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        var dialog = open(album)
        assertEquals(Type.PIC, album.sourceData!![0].type)     // no camera cell without CAMERA
        // Reset so that the following false proves quit called back again.
        confirmed = null
        tap(dialog.findViewById(R.id.quit))
        assertNull(items); assertEquals(false, confirmed); assertFalse(dialog.isShowing)
        dialog = open(album)
        confirmed = null
        // A back press ends the same way as quit.
        dialog.onBackPressed()
        assertNull(items); assertEquals(false, confirmed); assertFalse(dialog.isShowing)
    }

    @Test
    fun a3_thumbnailsSquareCachedAndFailedImage() {
        // The newest row is a file that cannot decode, so cell 0 must show the failed bitmap; the
        // video is oldest and lands in cell 3.
        val broken = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, File.createTempFile("bad", ".jpg").apply { writeText("not an image") }, "image/jpeg", 3_000)
        val wide = image(2_000, 300, 200, Color.RED)
        val tall = image(1_000, 200, 300, Color.GREEN)
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, jpeg(10, 10), "video/mp4", 500, 65_400)
        val (album, _) = init(UAlbumConfig(ShowType.PICTURE or ShowType.AUDIO), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val dialog = open(album)
        val data = album.sourceData!!
        // 65 400 ms shows as 01:05, while picture cells hide the time text.
        assertEquals("01:05", cell(dialog, 3).findViewById<TextView>(R.id.time_text).text.toString())   // video length
        assertEquals(View.GONE, cell(dialog, 1).findViewById<View>(R.id.time_text).visibility)
        assertTrue(thumb(dialog, 0).sameAs(activity.getFailedBitmap()))
        // wide is red 300x200 and tall is green 200x300. Each thumbnail must be square, keep its
        // own colour at the centre so cells are not mixed up, and have its compressed copy on
        // disk.
        for ((i, color) in listOf(1 to Color::red, 2 to Color::green)) {   // square, in its own cell, on disk
            val bitmap = thumb(dialog, i)
            assertEquals(bitmap.width, bitmap.height)
            assertTrue(color(bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)) > 200)
            assertTrue(File(data[i].compressPath).exists())
        }
        assertEquals(listOf(wide, tall), listOf(data[1].originPath, data[2].originPath))
        dialog.dismiss()

        // second open: memory cache, and the disk cache alone also serves it, cut square
        AlbumLoadUtils.lruCache.getCache(tall)!!.bitmap.recycle()   // a recycled entry counts as a miss
        // wide must come from the memory cache as the very same instance, while tall, whose entry
        // was recycled, is loaded again and still comes out square.
        val again = open(album)
        assertSame(AlbumLoadUtils.lruCache.getCache(wide)!!.bitmap, thumb(again, 1))
        assertEquals(thumb(again, 2).width, thumb(again, 2).height)
        // Asks for tall again with false as the last argument; the test expects a copy whose
        // longer side is 150 pixels.
        val fromDisk = AlbumLoadUtils.loadBitmap(LoadData(tall, 0, activity, 96, null) { _, _ -> }, false)
        assertEquals(150, maxOf(fromDisk!!.width, fromDisk.height))
    }

    @Test
    fun a3_scrollingDefersLoadsUntilTheGridStops() {
        image(2_000); image(1_000)
        // maxCount is 1 with two images. open is not waited on here, so isScrolling is set before
        // the loads finish.
        val (album, _) = init(UAlbumConfig(ShowType.PICTURE, 1), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        album.open(activity) { _, _ -> }
        val dialog = ShadowDialog.getLatestDialog() as UAlbumDialog
        dialog.isScrolling = true
        val data = album.sourceData!!
        // While scrolling, every item ends FAILED and cell 0 keeps the default bitmap.
        idleUntil { data.all { it.loadState == SourceData.LoadState.FAILED } }
        assertTrue(thumb(dialog, 0).sameAs(getDefaultBitmap(activity)))
        val grid = dialog.findViewById<RecyclerView>(R.id.control_grid)
        // A 60-pixel drag and release on the grid; once it stops, the scrolling flag clears and
        // every item loads successfully.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_UP to 160f))
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, y, 0))
        idleUntil { data.all { it.loadState == SourceData.LoadState.SUCCESS } }
        assertFalse(dialog.isScrolling)
        assertFalse(thumb(dialog, 1).sameAs(getDefaultBitmap(activity)))
        tap(box(dialog, 0))                                     // reloaded cells still follow the checks
        assertTrue(covered(dialog, 1))
    }

    @Test
    fun a4_coveredItemOpensPreviewAndItsCheckFollowsTheGrid() {
        val paths = listOf(image(2_000), image(1_000))
        val (album, _) = init(UAlbumConfig(ShowType.PICTURE, 1), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val dialog = open(album)
        // With maxCount 1, checking cell 0 covers cell 1. Tapping the covered image then opens the
        // preview for result with that image's path instead of checking it.
        tap(box(dialog, 0))
        assertTrue(covered(dialog, 1))
        tap(cell(dialog, 1).findViewById(R.id.grid_img))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UAlbumPreviewActivity::class.java.name, started.intent.component!!.className)
        assertEquals(paths[1], started.intent.getStringExtra("img_path"))

        // Built from the recorded intent, so it sees the same img_path extra.
        val preview = Robolectric.buildActivity(UAlbumPreviewActivity::class.java, started.intent).setup().get()
        idleUntil { preview.findViewById<ImageView>(R.id.preview_img).drawable != null }   // shows the image
        val previewBox = preview.findViewById<CheckBox>(R.id.preview_checkbox)
        assertFalse(previewBox.isChecked)
        previewBox.isChecked = true
        tap(preview.findViewById(R.id.preview_done))
        assertTrue(preview.isFinishing)
        val result = shadowOf(preview).resultIntent
        // The preview finishes with result code 200 and checked true in its intent, which is
        // handed back to the host activity.
        assertEquals(200, shadowOf(preview).resultCode)
        shadowOf(activity).receiveResult(started.intent, 200, result)
        idle()
        assertTrue(result.getBooleanExtra("checked", false))
        assertFalse(album.sourceData!![1].isChecked)               // still covered: data and box stay clear
        assertFalse(box(dialog, 1).isChecked)
        assertTrue(covered(dialog, 1))
        // Confirming returns only the first image.
        tap(dialog.findViewById(R.id.tip_text))
        assertEquals(listOf(paths[0]), items!!.map { it.originPath })
    }

    @Test
    fun a5_cameraPhotoComesBackAloneWithTrue() {
        image(1_000)
        // CAMERA is granted alongside storage, so tapping the camera cell at 0 starts
        // UAlbumCameraActivity.
        val (album, _) = init(UAlbumConfig(ShowType.PICTURE or ShowType.CAMERA), Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val dialog = open(album)
        tap(cell(dialog, 0))
        val cameraStart = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UAlbumCameraActivity::class.java.name, cameraStart.intent.component!!.className)

        val camera = Robolectric.buildActivity(UAlbumCameraActivity::class.java, cameraStart.intent).setup().get()
        // The camera activity asks for ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT URI for a new row
        // in the provider.
        val capture = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        @Suppress("DEPRECATION") val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        resolver.openOutputStream(output)!!.use { it.write(jpeg(40, 30).readBytes()) }   // the camera app writes the photo
        // RESULT_OK arrives with no data intent, and the activity must finish on its own.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null)
        idleUntil { camera.isFinishing }

        // Its result goes back to the host, which ends the grid with just the new photo's URI and
        // true.
        shadowOf(activity).receiveResult(cameraStart.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        idle()
        assertEquals(listOf(output.toString()), items!!.map { it.originPath })
        assertEquals(true, confirmed)
        assertFalse(dialog.isShowing)

        // turned while the camera is open: no second camera; cancelling then removes the empty row
        val turned = Robolectric.buildActivity(UAlbumCameraActivity::class.java).setup()
        val target = shadowOf(turned.get()).nextStartedActivityForResult
        // Recreating must not start a second capture. The cancel below is delivered to the new
        // instance for the intent recorded before.
        turned.recreate()
        assertNull(shadowOf(turned.get()).nextStartedActivityForResult)
        shadowOf(turned.get()).receiveResult(target.intent, Activity.RESULT_CANCELED, null)
        assertTrue(turned.get().isFinishing)
        @Suppress("DEPRECATION") val empty = target.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // After the cancelled capture, the row inserted for the output URI is gone, so the query
        // counts 0.
        assertEquals(0, resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_id=?", arrayOf(empty.lastPathSegment), null)!!.use { it.count })
        // no row can be made: no camera, and the activity closes with no photo
        media.full = true
        val refused = Robolectric.buildActivity(UAlbumCameraActivity::class.java).setup().get()
        assertNull(shadowOf(refused).nextStartedActivityForResult)
        assertTrue(refused.isFinishing)
        assertEquals(UAlbumCameraActivity.TAKE_PHOTO_CODE, shadowOf(refused).resultCode)
    }

    @Test
    fun a6_onPauseFlushesOnDestroyClosesAndItReopens() {
        val path = image(1_000)
        val (album, _) = init(UAlbumConfig(ShowType.PICTURE), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        open(album)
        val cache = AlbumLoadUtils.getDiskLruCache(activity)!!
        // The journal sits beside the cached files, in the folder of the stored thumbnail;
        // deleting it lets the test see onPause write it back.
        val journal = File(File(cache.getFileSavePathByOriginPath(path)).parentFile, "journal")
        journal.delete()
        album.onPause()
        assertTrue(journal.exists())
        // onDestroy closes this cache instance; the next getDiskLruCache call opens a new one over
        // the same folder.
        album.onDestroy()
        assertTrue(cache.isClosed)
        val reopened = AlbumLoadUtils.getDiskLruCache(activity)!!
        assertFalse(reopened.isClosed)
        // The entry key is the cached file's name. The bytes read through the reopened cache match
        // the file's length, so the thumbnail survived the close.
        assertEquals(File(reopened.getFileSavePathByOriginPath(path)).length(), reopened.getFile(File(reopened.getFileSavePathByOriginPath(path)).name)!!.use { it.readBytes().size.toLong() })
    }
}
