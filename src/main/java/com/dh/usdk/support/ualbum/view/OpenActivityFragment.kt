/*
 * Launches the camera and preview screens for a caller and hands their results back through a
 * listener, while showing only an empty TextView. onCreate reads the listener from the arguments,
 * where it arrives as a function inside ObjectWrapperForBinder. openCamera asks for camera
 * permission before starting UAlbumCameraActivity, and openPreviewActivity starts
 * UAlbumPreviewActivity directly. Both launch from this fragment, so it must be attached to an
 * activity first, and onActivityResult forwards matching results to the listener.
 */
package com.dh.usdk.support.ualbum.view

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.dh.usdk.support.ualbum.R
import com.dh.usdk.support.ualbum.common.ObjectWrapperForBinder
import com.dh.usdk.support.ualbum.common.getAppName
import com.dh.usdk.support.upermission.UPermission

class OpenActivityFragment : Fragment() {
    companion object {
        const val CAMERA_REQUEST_CODE = 100
        const val PREVIEW_REQUEST_CODE = 200

        const val RESULT_KEY = "result_key"
    }

    /**
     * A no-op default, so results are dropped when the arguments carry no wrapped listener.
     */
    var onActivityResultListener: (Int, Int, Intent?) -> Unit = { _, _, _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            bundle.get(RESULT_KEY).let { obj ->
                if (obj is ObjectWrapperForBinder) {
                    // Any other kind of wrapped object makes this cast throw.
                    @Suppress("UNCHECKED_CAST")
                    onActivityResultListener = obj.data as (Int, Int, Intent?) -> Unit
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return TextView(context)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the two request codes started here reach the listener; others are ignored.
        if (requestCode == CAMERA_REQUEST_CODE || requestCode == PREVIEW_REQUEST_CODE) {
            onActivityResultListener.invoke(requestCode, resultCode, data)
        }
    }

    fun openCamera(activity: Activity) {
        UPermission().apply {
            title = activity.getString(R.string.dh_album_permission_title)
            // The prompt is a format string filled with the app name, or with empty text when no
            // name is found.
            msg = String.format(
                activity.getString(R.string.dh_album_permission_prompt),
                activity.getAppName() ?: ""
            )
            cancelText = activity.getString(R.string.dh_album_permission_cancel)
            ensureText = activity.getString(R.string.dh_album_permission_ensure)
        }.request(activity, Manifest.permission.CAMERA) { result ->
            if (result) {
                // Runs only when permission is granted; on denial nothing is launched and the
                // listener is never called.
                val intent = Intent().apply {
                    setClassName(
                        activity.packageName ?: "",
                        UAlbumCameraActivity::class.java.name
                    )
                }
                startActivityForResult(intent, CAMERA_REQUEST_CODE)
            }
        }
    }

    fun openPreviewActivity(activity: Activity, path: String, isChecked: Boolean) {
        val intent = Intent().apply {
            setClassName(
                activity.packageName,
                UAlbumPreviewActivity::class.java.name
            )
            // The caller's requested orientation, image path and checked state travel as extras
            // under these keys.
            putExtra("orientation", activity.requestedOrientation)
            putExtra("img_path", path)
            putExtra("checked", isChecked)
        }
        startActivityForResult(intent, PREVIEW_REQUEST_CODE)
    }
}
