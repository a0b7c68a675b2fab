package com.dh.usdk.support.upermission

//全局requestCode
var globalRequestCode = 100

 /**
  * A new tag on each read; reads within one millisecond match.
  */
 val globalFragmentTag: String
    get() = System.currentTimeMillis().toString()
