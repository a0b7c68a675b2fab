/*
 * Entry point of the album. init() keeps the config and asks for storage write permission through
 * UPermission, passing a PermissionCallback. SourceDataCallback later writes sourceData through
 * that callback's album. open() uses that data and the stored config to show UAlbumDialog.
 * onPause() and onDestroy() pass the host lifecycle on to AlbumLoadUtils.
 */
package com.dh.usdk.support.ualbum

import android.Manifest
import android.app.Activity
import com.dh.usdk.support.ualbum.common.getAppName
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.data.SourceDataManager
import com.dh.usdk.support.ualbum.loader.diskcache.AlbumLoadUtils
import com.dh.usdk.support.ualbum.view.UAlbumDialog
import com.dh.usdk.support.upermission.PermissionReason
import com.dh.usdk.support.upermission.UPermission

class UAlbum {

    /**
     * Stays null until data is loaded; while it is null, open() reports no list and false.
     */
    var sourceData: SourceDataManager? = null
    /**
     * Default shows picture, audio and camera; init() keeps the config it is given for open().
     */
    private var config = UAlbumConfig(ShowType.PICTURE or ShowType.AUDIO or ShowType.CAMERA)

    /**
     * 相册初始化
     * @param activity Activity
     * @param config UAlbumConfig
     * @param callback Function1<Boolean, Unit> true - 初始化成功；false - 初始化失败
     */
    @JvmOverloads
    fun init(activity: Activity, config: UAlbumConfig = this.config, callback: (Boolean) -> Unit) {
        // The config is stored before the permission request, so open() uses it even if loading
        // never finishes.
        this.config = config
        UPermission().apply {
            permissionReason = PermissionReason(
                activity.getString(R.string.dh_album_permission_forward_title),
                activity.getString(R.string.dh_album_permission_forward_content),
                activity.getString(R.string.dh_album_permission_forward_cancel),
                activity.getString(R.string.dh_album_permission_forward_ensure)
            )
            title = activity.getString(R.string.dh_album_permission_title)
            // If the app name cannot be read, an empty string goes into the prompt instead.
            msg = String.format(
                activity.getString(R.string.dh_album_permission_prompt),
                activity.getAppName() ?: ""
            )
            cancelText = activity.getString(R.string.dh_album_permission_cancel)
            ensureText = activity.getString(R.string.dh_album_permission_ensure)
        }.request(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            PermissionCallback(this, config, activity, callback)
        )
    }

    /**
     * 打开相册选择界面
     * @param activity Activity
     * @param callback Function2<List<SourceData>?, Boolean, Unit>
     * 相册点击完成返回的数据
     * List<SourceData>：点击完成返回的数据
     * Boolean：true - 点击的确定, false - 点击的取消
     */
    fun open(activity: Activity, callback: (List<SourceData>?, Boolean) -> Unit) {
        val sd = sourceData
        if (sd == null) {
            // With no data yet, the result looks the same as the user pressing cancel.
            callback(null, false)
            return
        }

        // Clears selections left over from an earlier open, so each dialog starts with nothing
        // checked.
        for (item in sd) {
            item.isChecked = false
        }
        // The camera entry is inserted at most once. It needs the CAMERA bit, a non-empty list and
        // a head that is not already a camera item, so an empty list never gets a camera tile.
        if (config.type and ShowType.CAMERA == ShowType.CAMERA && sd.size > 0 && sd[0].type != Type.CAMERA) {
            sd.add(0, SourceData.createCameraData(sd))
        }

        UAlbumDialog(sd, activity, callback).show()
    }

    fun onPause() {
        // Call these from the host Activity's matching lifecycle callbacks.
        AlbumLoadUtils.onPause()
    }

    fun onDestroy() {
        AlbumLoadUtils.onDestroy()
    }

}
