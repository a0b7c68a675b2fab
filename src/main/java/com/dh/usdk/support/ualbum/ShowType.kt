/*
 * Bit flags for UAlbumConfig.type, combined with or and tested with and.
 */
package com.dh.usdk.support.ualbum

object ShowType {

    /**
     * 照片相册展示
     */
    const val PICTURE = 1

    /**
     * 音频相册展示
     */
    const val AUDIO = 1 shl 4

    /**
     * 在相册添加拍照
     */
    const val CAMERA = 1 shl 8

}
