package com.dh.usdk.support.ualbum

import android.app.Activity
import com.dh.usdk.support.ualbum.loader.AlbumLoaderManager

/**
 * Storage permission result: granted loads the media with the config's type and maxCount, refused
 * reports init failure.
 */
internal class PermissionCallback(
    val album: UAlbum,
    private val config: UAlbumConfig,
    private val activity: Activity,
    val callback: (Boolean) -> Unit
) : (Boolean) -> Unit {

    override fun invoke(granted: Boolean) {
        if (granted) {
            AlbumLoaderManager.getInstance().getAllImagePath(activity, config.type, config.maxCount, SourceDataCallback(this))
        } else {
            callback(false)
        }
    }

}
