/*
 * Carries one bitmap load request with its position, width, source data and result callback;
 * isInterrupt is volatile, so a write on one thread is visible on the others.
 */
package com.dh.usdk.support.ualbum.view

import android.content.Context
import android.graphics.Bitmap
import com.dh.usdk.support.ualbum.loader.data.SourceData

class LoadData(
    val path: String,
    val position: Int,
    val context: Context,
    val width: Int,
    var sourceData: SourceData?,
    @Volatile var isInterrupt: Boolean = false,
    val callback: (bitmap: Bitmap?, data: LoadData) -> Unit
)
