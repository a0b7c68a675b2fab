/*
 * Keeps decoded bitmaps with their source data in memory, keyed by path, and drops the least
 * recently used entries once their total size, counted in kilobytes, passes a tenth of the maximum
 * heap.
 */
package com.dh.usdk.support.ualbum.loader.memorycache

import android.util.LruCache

/**
 * 创建缓存
 * 应用最大分配内存的 1/10
 */
class BitmapLruCache {
    private val cache: LruCache<String, LruCacheData> = object :
        LruCache<String, LruCacheData>((Runtime.getRuntime().maxMemory() / 1024 / 10).toInt()) {
        override fun sizeOf(key: String, value: LruCacheData): Int {
            return value.bitmap.rowBytes * value.bitmap.height / 1024
        }
    }

    fun add(pathName: String, data: LruCacheData) {
        // An entry already stored under a path is never replaced.
        if (cache.get(pathName) == null) {
            cache.put(pathName, data)
        }
    }

    fun getCache(pathName: String): LruCacheData? {
        return cache.get(pathName)
    }

    companion object {
        fun create(): BitmapLruCache {
            return BitmapLruCache()
        }
    }
}
