/*
 * Texts for the explanation dialog shown before the system request.
 */
package com.dh.usdk.support.upermission

data class PermissionReason(val title: String,val message: String,val cancel: String,val ensure: String)
