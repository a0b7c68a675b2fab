/*
 * Pairs a decoded bitmap with its optional source data so they are cached together.
 */
package com.dh.usdk.support.ualbum.loader.memorycache

import android.graphics.Bitmap
import com.dh.usdk.support.ualbum.loader.data.SourceData

data class LruCacheData(val bitmap: Bitmap, val sourceData: SourceData?)
