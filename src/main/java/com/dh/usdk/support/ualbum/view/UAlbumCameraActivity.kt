/*
 * Takes one photo with the system camera and returns it to the caller under result code
 * TAKE_PHOTO_CODE. onCreate starts the camera once, pointing it at a new MediaStore row on Android
 * Q and above, or at a timestamped file in the app's pictures directory below Q. The path and Uri
 * survive recreation through the saved state. On success, below Q the photo is also added to the
 * shared gallery. A load request for the Uri then goes to AlbumLoaderManager's work handler, and
 * its callback sets the result with the wrapped SourceData and finishes. Cancelling, having no
 * output Uri, or having no file path below Q ends with the same code and null data.
 */
package com.dh.usdk.support.ualbum.view

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.text.TextUtils
import androidx.core.content.FileProvider
import androidx.core.os.EnvironmentCompat
import com.dh.usdk.support.ualbum.common.IntentBundle
import com.dh.usdk.support.ualbum.loader.AlbumLoaderManager
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.data.SourceDataManager
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UAlbumCameraActivity : Activity() {

    companion object {
        /**
         * Request code for the camera intent; only results carrying it are handled.
         */
        private const val CODE_FOR_TAKE_PIC = 0x10010002
        /**
         * Used as the result code for every outcome, so the caller can tell success apart only by
         * whether the data is null.
         */
        const val TAKE_PHOTO_CODE = 0x100A000
        /**
         * RESULT_DATA names the extra holding the bundle, and RESULT_KEY is the key of the
         * SourceData inside it.
         */
        const val RESULT_DATA = "result_data"
        const val RESULT_KEY = "result_key"
    }

    /**
     * Absolute path of the target file below Q; it stays null on Q and above.
     */
    private var mCameraImagePath: String? = null
    private val isAndroidQ: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    /**
     * Output Uri given to the camera: a MediaStore row on Q and above, otherwise a FileProvider or
     * file Uri.
     */
    private var mCameraUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps the target of the camera that is already open.
        if (savedInstanceState == null) {
            openCamera()
        } else {
            mCameraImagePath = savedInstanceState.getString("camera_image_path")
            mCameraUri = savedInstanceState.getParcelable("camera_uri")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so a result delivered after recreation still finds where the photo went.
        outState.putString("camera_image_path", mCameraImagePath)
        outState.putParcelable("camera_uri", mCameraUri)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CODE_FOR_TAKE_PIC) {
            if (resultCode == Activity.RESULT_OK) {
                // Below Q an empty path means no file was made; on Q the path is never set, so
                // this check is skipped there.
                if (!isAndroidQ && TextUtils.isEmpty(mCameraImagePath)) {
                    setResult(TAKE_PHOTO_CODE, null)
                    finish()
                } else {
                    if (!isAndroidQ) {
                        // Rebuilt from the path the same way openCamera built it, so the decode
                        // reads the file the camera wrote.
                        mCameraUri = getUri(mCameraImagePath!!)
                        try {
                            mCameraUri?.let {
                                val bitmap =
                                    contentResolver.openInputStream(it).use { stream -> BitmapFactory.decodeStream(stream) }
                                // A null bitmap means the file could not be decoded, and nothing
                                // is added to the gallery.
                                if (null != bitmap) {
                                    MediaStore.Images.Media.insertImage(
                                        contentResolver,
                                        bitmap,
                                        null,
                                        null
                                    )
                                }
                            }
                        } catch (e: FileNotFoundException) {
                        }
                    }
                    // A missing file is swallowed above, so loading still goes ahead either way.
                    AlbumLoaderManager.getInstance().run {
                        this.mWorkHandler.apply {
                            // The SourceData for the photo's Uri, or for empty text when there is
                            // none, is what the caller finally receives.
                            val data =
                                SourceData(Type.PIC, mCameraUri?.toString() ?: "", SourceDataManager(Int.MAX_VALUE))
                            // The callback ignores its LoadData argument and uses the bitmap only
                            // to recycle it; the load just signals when to return data and finish.
                            val callback: ((bitmap: Bitmap?, data: LoadData) -> Unit) =
                                { bitmap: Bitmap?, _: LoadData ->
                                    val returnIntent = Intent().apply {
                                        putExtra(
                                            RESULT_DATA,
                                            IntentBundle.create(RESULT_KEY, data)
                                        )
                                    }
                                    setResult(TAKE_PHOTO_CODE, returnIntent)
                                    bitmap?.recycle()
                                    finish()
                                }
                            // Position and width are both 0 for this request.
                            LoadData(
                                mCameraUri?.toString() ?: "",
                                0,
                                this@UAlbumCameraActivity,
                                0,
                                data,
                                false,
                                callback
                            ).let {
                                // Message.obtain makes the work handler the message's target, with
                                // -2 as what and the LoadData as obj.
                                sendMessage(
                                    Message.obtain(
                                        this,
                                        -2,
                                        it
                                    )
                                )
                            }
                        }
                    }
                }
            } else {
                // Cancelling the camera also returns TAKE_PHOTO_CODE, with null data. On Q and above
                // the empty image row made for the photo is removed.
                if (isAndroidQ) mCameraUri?.let { contentResolver.delete(it, null, null) }
                setResult(TAKE_PHOTO_CODE, null)
                finish()
            }
        }
    }

    private fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val file: File?
        var uri: Uri? = null
        // On Q and above an empty MediaStore row is made for the camera to fill; below Q a file is
        // made instead.
        if (isAndroidQ) {
            uri = createImageUri()
        } else {
            // An IOException is printed and treated like having no file.
            file = try {
                createImageFile()
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
            if (null != file) {
                mCameraImagePath = file.absolutePath
                // From Android N, a file Uri passed to another app throws FileUriExposedException,
                // so a content Uri from the package's ualbumfileprovider is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(
                        this,
                        "$packageName.ualbumfileprovider",
                        file
                    )
                } else {
                    uri = Uri.fromFile(file)
                }
            }
        }
        // Stored for onSaveInstanceState and for reading the photo back in onActivityResult.
        mCameraUri = uri
        // Without an output Uri the camera is not started, and no photo is returned.
        if (mCameraUri == null) {
            setResult(TAKE_PHOTO_CODE, null)
            finish()
            return
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri)
        // Lets the camera app write into the Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, CODE_FOR_TAKE_PIC)
    }

    private fun createImageUri(): Uri? {
        val status = Environment.getExternalStorageState()
        // Uses the external images collection when external storage is mounted, else the internal
        // one; a null insert stops the activity before the camera opens.
        return if (status == Environment.MEDIA_MOUNTED) {
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        } else {
            contentResolver.insert(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, ContentValues()
            )
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File? {
        // Names have the form yyyyMMdd_HHmmss.jpg, so two calls within the same second give the
        // same name.
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        val timeStamp: String =
            sdf.format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        if (storageDir != null) {
            // mkdir creates only the last directory level.
            if (!storageDir.exists()) storageDir.mkdir()
        }
        val image = File(storageDir, "$timeStamp.jpg")
        // Returns null unless the storage holding the file reports itself mounted.
        return if (Environment.MEDIA_MOUNTED != EnvironmentCompat.getStorageState(image)) {
            null
        } else image
    }

    private fun getUri(path: String): Uri {
        // Built the same way as in openCamera, so the path and the Uri stay consistent.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(
            this,
            "$packageName.ualbumfileprovider",
            File(path)
        ) else Uri.fromFile(File(path))
    }
}
