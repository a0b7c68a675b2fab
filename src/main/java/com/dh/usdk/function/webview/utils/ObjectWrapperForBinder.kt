package com.dh.usdk.function.webview.utils

import android.os.Binder

/**
 * Wraps any object in a Binder, with equality following the wrapped data.
 */
internal data class ObjectWrapperForBinder(val data: Any) : Binder()
