/*
 * Reads orientation, img_path and checked from the launching intent, keeps the result Intent
 * current on every checkbox change, and decodes the image on AlbumLoaderManager's disk executor
 * before setting it on the UI thread.
 */
package com.dh.usdk.support.ualbum.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.ImageView
import com.dh.usdk.support.ualbum.R
import com.dh.usdk.support.ualbum.common.getFailedBitmap
import com.dh.usdk.support.ualbum.common.getScreenWidth
import com.dh.usdk.support.ualbum.common.onClick
import com.dh.usdk.support.ualbum.loader.AlbumLoaderManager
import com.dh.usdk.support.ualbum.loader.diskcache.AlbumLoadUtils

/**
 * 预览 img_path（文件路径或 content Uri）的图片，勾选框对应 checked；
 * 返回码 OpenActivityFragment.PREVIEW_REQUEST_CODE，带回 img_path 和 checked
 */
class UAlbumPreviewActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = intent.getIntExtra("orientation", requestedOrientation)
        setContentView(R.layout.ualbum_preview)
        val path = intent.getStringExtra("img_path") ?: ""
        val checkBox = findViewById<CheckBox>(R.id.preview_checkbox)
        checkBox.setOnCheckedChangeListener { _, isChecked -> setPreviewResult(path, isChecked) }
        checkBox.isChecked = intent.getBooleanExtra("checked", false)
        // The listener fires only when the value changes, so the result is also set here; without
        // this an unchanged false box would leave no result.
        setPreviewResult(path, checkBox.isChecked)
        findViewById<android.view.View>(R.id.preview_done).onClick { finish() }

        val imageView = findViewById<ImageView>(R.id.preview_img)
        // The callback does nothing because the bitmap is set directly below.
        val loadData = LoadData(path, 0, applicationContext, getScreenWidth(), null) { _, _ -> }
        AlbumLoaderManager.CACHE_DISK_IMAGE_EXECUTOR.submit {
            // A null image decode falls back to a video thumbnail, and a null from both to the
            // failure bitmap.
            val bitmap = AlbumLoadUtils.imageCompress(loadData) ?: AlbumLoadUtils.videoThumbBitmap(loadData)
            runOnUiThread { imageView.setImageBitmap(bitmap ?: getFailedBitmap()) }
        }
    }

    private fun setPreviewResult(path: String, checked: Boolean) {
        setResult(OpenActivityFragment.PREVIEW_REQUEST_CODE, Intent().apply {
            putExtra("img_path", path)
            putExtra("checked", checked)
        })
    }
}
