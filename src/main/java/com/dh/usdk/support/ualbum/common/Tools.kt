/*
 * Shared UI helpers. They cover a main-thread Handler, screen size and dp conversion, a debounced
 * click listener and show/hide shortcuts. They also produce MD5 hex strings, scale bitmaps to a
 * target short side and format seconds as mm:ss or hh:mm:ss.
 */
package com.dh.usdk.support.ualbum.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.dh.usdk.support.ualbum.R
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Created once at class load on the main looper and shared by every caller.
 */
private val mMainHandler = Handler(Looper.getMainLooper())

/**
 * 获取主线程Handler
 */
fun getMainHandler(): Handler {
    return mMainHandler
}

/**
 * 获取文件是否存在
 */
fun fileExist(path: String) = File(path).exists()

/**
 * 获取app名字
 */
fun Context.getAppName(): String? {
    try {
        val packageManager = this.packageManager
        val packageInfo = packageManager.getPackageInfo(this.packageName, 0)
        // labelRes is 0 when the label is a literal string; getString then throws, and the
        // function returns null.
        val labelRes = packageInfo.applicationInfo.labelRes
        return this.resources.getString(labelRes)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

/**
 * dip转px
 */
fun dip2px(dp: Int, context: Context): Int {
    val density = context.resources.displayMetrics.density
    // Adding 0.5 rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5, which
    // truncates to 28.
    return (dp * density + 0.5f).toInt()
}

//获取屏幕信息
fun Context.getScreenWidth(): Int {
    val point = Point()
    // If the display lookup fails, the point stays at 0,0, so these helpers return 0.
    try {
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.getSize(point)
    } catch (e: Exception) {
    }
    return point.x
}

fun Context.getScreenHeight(): Int {
    val point = Point()
    try {
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.getSize(point)
    } catch (e: Exception) {
    }
    return point.y
}

fun Context.getMinScreenWidth(): Int {
    val point = Point()
    try {
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.getSize(point)
    } catch (e: Exception) {
    }
    // Returns the shorter side whatever the orientation: 1920x1080 gives 1080.
    return point.x.coerceAtMost(point.y)
}

/**
 * 点击监听，500毫秒内只响应一次
 */
fun View.onClick(listener: () -> Unit) {
    // The timestamp is captured per call, so calling onClick again on the same view replaces the
    // listener and resets the timer to 0.
    var lastClickTime = 0L
    setOnClickListener {
        val currentTimeMillis = System.currentTimeMillis()
        // Clicks within 500 ms of the last accepted one are dropped; the first click always passes
        // because the start value is 0.
        if (currentTimeMillis - lastClickTime > 500) {
            lastClickTime = currentTimeMillis
            listener.invoke()
        }
    }
}

/**
 * 显示控件
 */
fun View.show() {
    visibility = View.VISIBLE
}

/**
 * 隐藏控件
 */
fun View.gone() {
    visibility = View.GONE
}

fun String.md5(): String {
    try {
        val instance = MessageDigest.getInstance("MD5")
        val digest = instance.digest(this.toByteArray())
        val buffer = StringBuffer()
        for (b in digest) {
            // Masking to an unsigned byte stops sign extension, and single digits get a leading
            // zero, giving 32 hex characters.
            val hex = Integer.toHexString(b.toInt() and 0xFF)
            if (hex.length < 2)
                buffer.append("0")
            buffer.append(hex)
        }
        return buffer.toString()
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
    }
    // Empty is returned only when MD5 is unavailable.
    return ""
}

/**
 * 压缩bitmap
 */
fun Bitmap.zoomImage(minWidth: Int): Bitmap {
    // A minWidth of 0 means no scaling.
    if (minWidth == 0) {
        return this
    }

    val w = this.width.toFloat()
    val h = this.height.toFloat()
    val rate = h / w

    // Both branches scale the short side to minWidth and keep the aspect ratio: 400x200 with 100
    // gives 200x100, 200x400 gives 100x200.
    val scaleW: Float
    val scaleH: Float
    if (w > h) {
        // When the short side already matches, the same bitmap is returned, not a copy.
        if (h == minWidth.toFloat()) {
            return this
        }
        scaleW = minWidth / h
        scaleH = minWidth / h
    } else {
        if (w == minWidth.toFloat()) {
            return this
        }
        scaleW = minWidth / w
        // minWidth * rate / h equals minWidth / w, so both axes scale equally.
        scaleH = minWidth * rate / h
    }

    val matrix = Matrix()
    matrix.postScale(scaleW, scaleH)
    // createBitmap applies the matrix with filtering, so the output size is the source size times
    // the scale.
    return Bitmap.createBitmap(
        this, 0, 0, w.toInt(), h.toInt(), matrix, true
    )
}

/**
 * 格式化时间
 *
 * @param seconds 秒数
 */
fun formatTimeS(seconds: Long): String {
    val sb = StringBuffer()
    // Hours appear only from 3600 s: 3725 gives 01:02:05, 125 gives 02:05, and 360000 gives
    // 100:00:00.
    if (seconds >= 3600) {
        val hour = seconds / 3600
        sb.append((if (hour < 10) "0" else "") + hour + ":")
        changeSeconds(seconds, (seconds % 3600 / 60).toInt(), sb)
    } else {
        changeSeconds(seconds, (seconds % 3600 / 60).toInt(), sb)
    }

    return sb.toString()
}

/**
 * Appends zero-padded minutes and then the seconds left within the minute, which come from the
 * full total.
 */
private fun changeSeconds(seconds: Long, minutes: Int, sb: StringBuffer) {
    sb.append((if (minutes < 10) "0" else "") + minutes + ":")
    // Seconds within the minute.
    val secondsOfMinute = (seconds % 3600 % 60).toInt()
    sb.append((if (secondsOfMinute < 10) "0" else "") + secondsOfMinute)
}

/**
 * 获取默认占位图像
 */
fun getDefaultBitmap(context: Context): Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ualbum_img_default)

/**
 * 获取加载失败图像
 */
fun Context.getFailedBitmap(): Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ualbum_ima_failed)
