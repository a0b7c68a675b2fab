/*
 * Holds one overlay placement as plain ints: width and height in pixels or ViewGroup.LayoutParams
 * constants, a FrameLayout gravity, four margins and an ActivityInfo orientation. The constructor
 * runs reSet, so a new object and a reset one both hold MATCH_PARENT (-1) for both sizes,
 * UNSPECIFIED_GRAVITY, zero margins and SCREEN_ORIENTATION_UNSPECIFIED. The accessors store and
 * return values without any checks.
 */
package com.dh.usdk.function.webview.bean;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Placement of the web view overlay on the decor view: size, gravity, margins and the wanted
 * screen orientation. A new one is the default full-size placement.
 */
public class DhWebLocation {
    private int width;
    private int height;
    private int gravity;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int orientation;

    public DhWebLocation() {
        reSet();
    }

    /**
     * Being public, it lets an existing object return to the default placement in place instead of
     * building a new one.
     */
    public void reSet() {
        width = ViewGroup.LayoutParams.MATCH_PARENT;
        height = ViewGroup.LayoutParams.MATCH_PARENT;
        gravity = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY;
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
        orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
