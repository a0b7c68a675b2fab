/*
 * Insets each item by space pixels on all four sides, so two neighbours stand 2 × space apart.
 */
package com.dh.usdk.support.ualbum.common

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 列表每项四周留出 space 像素的间距
 */
class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(space, space, space, space)
    }
}
