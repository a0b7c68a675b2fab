/*
 * Integer result codes for success, user cancel, photo cancel and failure.
 */
package com.dh.usdk.support.ualbum.common

object StatusCode {
    const val CODE_SUCCEED = 0
    const val CODE_CANCEL = 1
    const val CODE_FAILED = -1
    const val CODE_PHOTO_CANCEL = 2
}
