/*
 * Holds the loaded items as the list itself plus a running check count, and switches every item's
 * clickable state when that count crosses maxCount.
 */
package com.dh.usdk.support.ualbum.loader.data

/**
 * 加载出的数据列表，并记录选中数量，达到 maxCount 时其余数据不可点击
 */
class SourceDataManager(private val maxCount: Int) : ArrayList<SourceData>() {

    var checkCount = 0
        private set

    fun addCheckCount() {
        checkCount++
        if (checkCount == maxCount) {
            forEach { it.notifyClickStateChange(false) }
        }
    }

    fun subCheckCount() {
        checkCount--
        if (checkCount == maxCount - 1) {
            forEach { it.notifyClickStateChange(true) }
        }
    }

    /**
     * 滑动停止后通知可见范围内的数据加载
     */
    fun notifyListStopMessage(first: Int, last: Int) {
        if (first < 0) return
        for (i in first..last.coerceAtMost(size - 1)) {
            get(i).notifyShowingAndStop()
        }
    }
}
