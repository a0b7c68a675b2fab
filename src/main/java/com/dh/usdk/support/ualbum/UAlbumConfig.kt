package com.dh.usdk.support.ualbum

/**
 * 描述: UAlbum 配置
 */

data class UAlbumConfig(
    /**
     * @see ShowType.PICTURE 照片相册展示
     * @see ShowType.AUDIO 音频相册展示
     * @see ShowType.CAMERA 在相册添加拍照
     */
    val type: Int,
    /**
     * 显示图片最大数
     */
    val maxCount: Int = 10000
)
