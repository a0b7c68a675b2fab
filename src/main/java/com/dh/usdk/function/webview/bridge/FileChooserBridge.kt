package com.dh.usdk.function.webview.bridge

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.support.ualbum.ShowType
import com.dh.usdk.support.ualbum.UAlbum
import com.dh.usdk.support.ualbum.UAlbumConfig
import java.io.File

/**
 * Answers a page's file chooser with the album picker.
 */
class FileChooserBridge(private val activity: Activity, private val modules: IWebViewModules) {

    /**
     * Opens the album with at most maxCount choices (-1: the album's default) and answers
     * callback once: the chosen files' Uris, or null on quit or refusal.
     */
    fun openAlbum(maxCount: Int, callback: ValueCallback<Array<Uri>?>?) {
        val album = UAlbum()
        val config = UAlbumConfig(ShowType.PICTURE or ShowType.AUDIO or ShowType.CAMERA)
        album.init(activity, if (maxCount == -1) config else config.copy(maxCount = maxCount)) { ok ->
            LogWebUtils.d("openAlbum init:$ok")
            if (!ok) {
                callback?.onReceiveValue(null)
            } else {
                album.open(activity) { list, original ->
                    // The original file when the "original" box is ticked or there is no compressed copy.
                    callback?.onReceiveValue(list?.map {
                        toUri(if (original || it.compressPath.isEmpty()) it.originPath else it.compressPath)
                    }?.toTypedArray())
                }
            }
        }
    }

    /** The album gives content Uris as text and files as plain paths. */
    private fun toUri(path: String): Uri = if (path.contains("://")) Uri.parse(path) else Uri.fromFile(File(path))
}
