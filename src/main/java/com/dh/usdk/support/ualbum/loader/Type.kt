package com.dh.usdk.support.ualbum.loader

/**
 * 数据类型，value 用作列表的 view type
 */
enum class Type(val value: Int) {
    PIC(0),
    AUDIO(1),
    CAMERA(2)
}
