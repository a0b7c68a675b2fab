/*
 * Tracks key to file length in least-recently-used order with a running byte total beside the
 * files. Writes go through a temporary file, then trimToSize deletes the eldest files until the
 * total fits; reads move a key to most recent. The order survives a restart only through the
 * journal written by flush or close; once closed, saveFile and flush do nothing and getFile
 * returns null.
 */
package com.dh.usdk.support.ualbum.loader.diskcache

import android.content.Context
import com.dh.usdk.support.ualbum.common.md5
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * 相册缩略图磁盘缓存：应用缓存目录下每个 key 一个文件，超过 maxSize 时删除最久未用的文件；
 * 使用顺序记在 journal 中，flush/close 时写出，open 时读回
 */
class DiskLruCache private constructor(private val directory: File, private val maxSize: Long) {

    companion object {
        private const val DIR_NAME = "ualbum"
        private const val JOURNAL = "journal"
        /**
         * 50 × 1024 × 1024 = 52,428,800 bytes.
         */
        private const val MAX_SIZE = 50L * 1024 * 1024

        fun open(context: Context): DiskLruCache {
            val dir = File(context.cacheDir, DIR_NAME)
            if (!dir.exists() && !dir.mkdirs()) throw IllegalStateException("cannot create $dir")
            return DiskLruCache(dir, MAX_SIZE)
        }
    }

    // access order: the first key is the least recently used
    private val entries = LinkedHashMap<String, Long>(16, 0.75f, true)
    private var size = 0L

    @Volatile
    var isClosed = false
        private set

    init {
        val journal = File(directory, JOURNAL)
        val order = (if (journal.exists()) journal.readLines() else emptyList()).withIndex().associate { it.value to it.index }
        val files = directory.listFiles { f -> f.name != JOURNAL && !f.name.endsWith(".tmp") }.orEmpty()
        // Files missing from the journal sort after every listed one, so they count as most
        // recently used; put is itself an access, so insertion order sets the LRU order.
        files.sortedBy { order[it.name] ?: order.size }.forEach {
            entries[it.name] = it.length()
            size += it.length()
        }
    }

    @Synchronized
    fun saveFile(key: String, bytes: ByteArray) {
        if (isClosed) return
        // The key's file is replaced only after all bytes are written; leftover .tmp files are
        // skipped when the cache opens.
        val tmp = File(directory, "$key.tmp")
        tmp.writeBytes(bytes)
        val file = File(directory, key)
        file.delete()
        tmp.renameTo(file)
        // put returns the old length, so replacing a 300-byte entry with 500 bytes adds 200, while
        // a new key adds all 500.
        size += bytes.size - (entries.put(key, bytes.size.toLong()) ?: 0L)
        trimToSize()
    }

    @Synchronized
    fun getFile(key: String): InputStream? {
        // In the access-ordered map this lookup also marks key as most recently used.
        if (isClosed || entries[key] == null) return null
        val file = File(directory, key)
        return if (file.exists()) FileInputStream(file) else null
    }

    /**
     * saveFile(md5(originPath), ..) 写入的文件路径
     */
    fun getFileSavePathByOriginPath(originPath: String): String = File(directory, originPath.md5()).absolutePath

    private fun trimToSize() {
        val iterator = entries.entries.iterator()
        while (size > maxSize && iterator.hasNext()) {
            val eldest = iterator.next()
            File(directory, eldest.key).delete()
            size -= eldest.value
            iterator.remove()
        }
    }

    @Synchronized
    fun flush() {
        if (isClosed) return
        File(directory, JOURNAL).writeText(entries.keys.joinToString("\n"))
    }

    @Synchronized
    fun close() {
        // flush comes before the flag because flush returns at once when closed.
        flush()
        isClosed = true
    }
}
