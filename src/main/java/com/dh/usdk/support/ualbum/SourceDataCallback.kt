/*
 * Receives loaded source data, stores it on the permission callback's album, then reports success
 * to that callback.
 */
package com.dh.usdk.support.ualbum

import com.dh.usdk.support.ualbum.loader.data.SourceDataManager

internal class SourceDataCallback(private val permissionCallback: PermissionCallback) : (SourceDataManager) -> Unit {

    override fun invoke(sourceData: SourceDataManager) {
        permissionCallback.album.sourceData = sourceData
        // The data is stored before success is reported, so a caller that opens the album inside
        // the callback finds it set.
        permissionCallback.callback(true)
    }

}
