/*
 * Represents one album entry: its type and original path, the compressed copy's path and size,
 * whether it is checked, and how far its loading has got. Changes to isChecked are reported to the
 * owning SourceDataManager as increments or decrements of its check count. Callers set the
 * listener lambdas, which are invoked on clickability changes and when a load starts. resetData
 * clears those listeners.
 */
package com.dh.usdk.support.ualbum.loader.data

import com.dh.usdk.support.ualbum.loader.Type

/**
 * description：图片路径数据结构类
 */
class SourceData(val type: Type, val originPath: String,private val manager: SourceDataManager) {

    var modifyTime: Long = 0L

    var during: Long = 0

    @Volatile
    var compressPath = ""
    var compressWidth = 0
    var compressHeight = 0

    var isChecked = false
        set(value) {
            val old = field
            field = value
            // Only a real change counts, so setting the same value twice leaves the manager's
            // count unchanged.
            if (old == value) return

            if (value) {
                manager.addCheckCount()
            } else {
                manager.subCheckCount()
            }
        }
    var clickable = true
    var onDataChangeListener: ((SourceData) -> Unit)? = null

    var onNotifyClickStateChange:((Boolean) -> Unit)? = null

    var onShowingAndStopListener:(() -> Unit)? = null

    var loadState: LoadState = LoadState.NONE


    fun notifyClickStateChange(clickable: Boolean){
        // When clickability is disabled, checked items stay clickable and unchecked ones become
        // unclickable.
        if (!clickable) {
            this.clickable = isChecked
        } else {
            this.clickable = true
        }

        onNotifyClickStateChange?.invoke(this.clickable)
    }

    fun notifyShowingAndStop() {
        // The listener fires only from NONE or FAILED, so a failed item can be retried but a
        // loading or loaded one is not started again.
        if (loadState != LoadState.LOADING && loadState != LoadState.SUCCESS) {
            loadState = LoadState.LOADING
            onShowingAndStopListener?.invoke()
        }
    }

    fun loadFinish(isSuccess: Boolean) {
        loadState = if (isSuccess) LoadState.SUCCESS else LoadState.FAILED
    }

    /**
     * The check state, paths and sizes are kept; only the callbacks and the load state are
     * cleared.
     */
    fun resetData(){
        onDataChangeListener = null
        onNotifyClickStateChange = null

        onShowingAndStopListener = null

        loadState = LoadState.NONE
    }



    override fun toString(): String {
        return "SourceData(type=$type, originPath='$originPath', modifyTime=$modifyTime, during=$during, compressPath='$compressPath', compressWidth=$compressWidth, compressHeight=$compressHeight, isChecked=$isChecked, onDataChangeListener=$onDataChangeListener)"
    }

    /**
     * Only the compression results are copied; type, path, check state and listeners are not.
     */
    fun copy(sourceData: SourceData){
        this.compressPath = sourceData.compressPath
        compressWidth = sourceData.compressWidth
        compressHeight = sourceData.compressHeight
    }


    companion object {
        fun createCameraData(sourceDataManager: SourceDataManager): SourceData{
            // The camera entry has an empty originPath.
            return SourceData(Type.CAMERA, "",sourceDataManager)
        }
    }

    enum class LoadState {
        NONE,
        SUCCESS,
        FAILED,
        LOADING
    }


}
