/*
 * Queues a page's download with the system DownloadManager, which shows a notification that stays
 * after completion, and logs the id enqueue returns.
 */
package com.dh.usdk.function.webview.downloadsupport

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil
import com.dh.usdk.function.webview.log.LogWebUtils

object DownLoadUtils {

    /** Hands the file to the system DownloadManager, saved to Downloads under the name the URL and headers give. */
    fun downLoadBySystem(activity: Activity, url: String, contentDisposition: String?, mimetype: String?) {
        // guessFileName prefers the Content-Disposition name, else the URL and mime type;
        // "attachment; filename=\"patch.zip\"" gives patch.zip.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val request = DownloadManager.Request(Uri.parse(url))
        request.setMimeType(mimetype)
        request.setTitle(fileName)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        LogWebUtils.i("Download id:${manager.enqueue(request)} $fileName")
    }
}
