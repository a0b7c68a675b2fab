/*
 * A Binder subclass that carries an arbitrary object inside a Bundle.
 */
package com.dh.usdk.support.ualbum.common

import android.os.Binder

data class ObjectWrapperForBinder(val data: Any) : Binder()
