/*
 * Holds any object as a Binder so IntentBundle can store it.
 */
package com.dh.usdk.support.upermission

import android.os.Binder

data class ObjectWrapperForBinder(val data: Any): Binder()
