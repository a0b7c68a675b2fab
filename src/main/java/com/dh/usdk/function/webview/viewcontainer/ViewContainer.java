/*
 * Places a root view group over an activity's decor view and keeps its content clear of a display
 * cutout. addRootView attaches the view hidden and records the starting display rotation. For
 * sensor-driven activities it also starts an orientation listener that recomputes the cutout
 * paddings after each quarter turn. setFullPaddings turns the cutout's safe insets into padding on
 * the root and into filler views on the decor view along each padded edge. onStart shows the root
 * and the fillers, onStop hides them, and onDestroy detaches everything; after that, methods
 * guarded on the root view do nothing.
 */
package com.dh.usdk.function.webview.viewcontainer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.dh.usdk.function.webview.bean.DhWebLocation;
import com.dh.usdk.function.webview.log.LogWebUtils;

import java.util.List;

public class ViewContainer {

    private Bundle bundle;
    public Activity mActivity;
    public ViewGroup mRootView;
    /**
     * True selects cutout mode, where paddings and fillers follow the cutout. False selects window
     * mode, where padding is zero. It starts true.
     */
    private boolean full = true;
    /**
     * Guards onStart and onStop so each does its work once per show or hide.
     */
    private boolean isShowing;
    /**
     * Only stored from a DhWebLocation or the setter and read back through getOrientation; it does
     * not affect layout here.
     */
    private int orientation;
    /**
     * Last quarter-turn count set by the orientation listener. The listener only stores 0, 1 or 3
     * here.
     */
    private int angle = 0;
    /**
     * Rotation recorded at attach time; setFullPaddings() with no argument uses it.
     */
    private int firstAngle = 0;

    ViewContainer(Activity activity) {
        mActivity = activity;
    }

    ViewContainer(Activity activity, ViewGroup viewGroup) {
        mActivity = activity;
        if (viewGroup != null) {
            mRootView = viewGroup;
        }
    }

    /**
     * Keeps the saved state so getBundle can return it.
     */
    public void onCrate(Bundle savedInstanceState) {
        setBundle(savedInstanceState);
    }

    public void addRootView(ViewGroup viewGroup) {
        LogWebUtils.i("addRootView:" + System.identityHashCode(viewGroup));
        // Does nothing once a root is held, including one passed to the two-argument constructor,
        // so the view is never added twice.
        if (mRootView != null) {
            return;
        }
        if (viewGroup != null) {
            mRootView = viewGroup;
        }
        ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
        // Layout params are set before addView so the view joins the decor view with them, and it
        // stays GONE until onStart.
        setViewAttributes(new DhWebLocation());
        mRootView.setVisibility(View.GONE);
        decorView.addView(mRootView);
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        firstAngle = display.getRotation();
        // Display rotations 1 and 3 are swapped so the start value uses the listener's numbering,
        // where a reading near 90 degrees gives 1.
        if (firstAngle == 3) {
            firstAngle = 1;
        } else if (firstAngle == 1) {
            firstAngle = 3;
        }
        // 允许使用传感器根据设备方向重新调整屏幕方向。
        if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                || mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            // Only built for sensor orientations; otherwise the field stays null and paddings
            // follow firstAngle alone.
            mOrientationListener = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    LogWebUtils.d("Orientation changed to " + orientation);
                    // Unknown readings would otherwise fall into the else branch and reset the
                    // angle to 0.
                    if (orientation == ORIENTATION_UNKNOWN) {
                        return;
                    }
                    // Readings within 10 degrees of 0 give 0, near 90 give 1 and near 270 give 3.
                    // Other readings leave paddings as they are. For example, 85 calls
                    // setFullPaddings(1), while 45 does nothing.
                    if ((orientation <= 350) && (orientation >= 10)) {
                        if ((orientation > 80) && (orientation < 100)) {
                            angle = 1;
                            setFullPaddings(angle);
                        } else if ((orientation > 170) && (orientation < 190)) {
                            // Near 180 degrees, SENSOR reuses the last stored angle, while
                            // FULL_SENSOR pads for 2 without storing it.
                            if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                                setFullPaddings(angle);
                            } else {
                                setFullPaddings(2);
                            }
                        } else if ((orientation > 260) && (orientation < 280)) {
                            angle = 3;
                            setFullPaddings(angle);
                        }
                    } else {
                        angle = 0;
                        setFullPaddings(angle);
                    }
                }
            };

            // The listener is only enabled when the sensor can report orientation.
            if (mOrientationListener.canDetectOrientation()) {
                LogWebUtils.d("Can detect orientation");
                mOrientationListener.enable();
            } else {
                LogWebUtils.d("Cannot detect orientation");
                mOrientationListener.disable();
            }
        }
    }

    OrientationEventListener mOrientationListener;

    /**
     * 全面屏适配
     */
    public void setFullAdaptation() {
        if (mRootView == null) {
            return;
        }
        // Recomputes from firstAngle, not the latest listener angle, then resets layout params and
        // matches filler visibility to the root's.
        full = true;
        setFullPaddings();
        setViewAttributes(new DhWebLocation());
        setFillViewVisibility(mRootView.getVisibility());
    }

    public void setFullPaddings() {
        setFullPaddings(firstAngle);
    }

    public void setFullPaddings(int angles) {
        if (mRootView == null) {
            return;
        }
        // 挖孔屏适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && full) {
            View rootView = mActivity.getWindow().getDecorView();
            WindowInsets rootWindowInsets = rootView.getRootWindowInsets();
            if (rootWindowInsets != null) {
                DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    rectList = displayCutout.getBoundingRects();
                    if (rectList != null && rectList.size() > 0) {
                        if (rect == null) {
                            rect = new Rect();
                        }
                        rect.left = displayCutout.getSafeInsetLeft();
                        rect.top = displayCutout.getSafeInsetTop();
                        rect.right = displayCutout.getSafeInsetRight();
                        rect.bottom = displayCutout.getSafeInsetBottom();
                        // Picks the first nonzero safe inset in the order left, bottom, right; a
                        // top-only or empty inset gives 0. For example, left=80 gives 3.
                        int fullNum = (rect.left != 0 ? 3 : (rect.bottom != 0 ? 2 : (rect.right != 0 ? 1 : 0)));
                        // The insets are turned by the quarter turns made since, wrapped to 0 to 3.
                        int i = angles - fullNum;
                        // Example: angles 1 and fullNum 3 give -2, which wraps to 2.
                        if (i < 0) {
                            i = i + 4;
                        }
                        setFillView(rect, i);
                    }
                }
            }
        } else {
            mRootView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Rotates the four insets i positions. With i=1 and top=80, fillView receives (0, 0, 80, 0),
     * so the right side gets 80. Values outside 0 to 3 change nothing.
     */
    private void setFillView(Rect rect, int i) {
        if (i == 0) {
            fillView(rect.left, rect.top, rect.right, rect.bottom);
        }
        if (i == 1) {
            fillView(rect.bottom, rect.left, rect.top, rect.right);
        }
        if (i == 2) {
            fillView(rect.right, rect.bottom, rect.left, rect.top);
        }
        if (i == 3) {
            fillView(rect.top, rect.right, rect.bottom, rect.left);
        }
    }

    // 缓存原始的android全面屏填充数据
    public List<Rect> rectList;
    /**
     * Reused across calls and refilled from the cutout each time.
     */
    public Rect rect = new Rect();

    /**
     * 窗口适配
     */
    public void setWindowAdaptation() {
        if (mRootView == null) {
            return;
        }
        full = false;
        // Filler views are left in place.
        mRootView.setPadding(0, 0, 0, 0);
    }

    public void setViewAttributes(DhWebLocation location) {
        if (mRootView == null) {
            return;
        }
        orientation = location.getOrientation();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(location.getWidth(), location.getHeight());
        params.gravity = location.getGravity();
        params.setMargins(location.getLeft(), location.getTop(), location.getRight(), location.getBottom());
        mRootView.setLayoutParams(params);
    }

    private View fillLayoutView(FrameLayout.LayoutParams layoutParams) {
        // Fillers sit flush against their edge and stay hidden until shown. The click listener
        // takes taps that land in the unsafe area. Their colour comes from the root until
        // setRootBackgroundColor changes it.
        layoutParams.setMargins(0, 0, 0, 0);
        TextView textView = new TextView(mActivity);
        textView.setLayoutParams(layoutParams);
        textView.setOnClickListener(v -> LogWebUtils.d("点击非安全区域"));
        textView.setVisibility(View.GONE);
        textView.setBackgroundColor(mRootView.getDrawingCacheBackgroundColor());
        return textView;
    }

    /**
     * 设置非安全区域填充视图的背景颜色
     */
    public void setRootBackgroundColor(int color) {
        // Only recolours fillers that exist now; fillers that fillView creates later take the
        // root's drawing-cache colour again.
        if (fillLeft != null) {
            fillLeft.setBackgroundColor(color);
        }
        if (fillRight != null) {
            fillRight.setBackgroundColor(color);
        }
        if (fillTop != null) {
            fillTop.setBackgroundColor(color);
        }
        if (fillBottom != null) {
            fillBottom.setBackgroundColor(color);
        }
    }

    public View fillLeft;
    public View fillRight;
    public View fillTop;
    public View fillBottom;

    public void fillView(int left, int top, int right, int bottom) {
        // For each side, the old filler is removed before a new one is added, so repeated calls
        // never stack fillers. A zero value adds none.
        mRootView.setPadding(left, top, right, bottom);
        ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
        if (fillLeft != null) {
            decorView.removeView(fillLeft);
        }
        if (left != 0) {
            FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(Math.abs(left), ViewGroup.LayoutParams.MATCH_PARENT);
            leftParams.gravity = Gravity.START;
            leftParams.setMargins(0, 0, 0, 0);
            fillLeft = fillLayoutView(leftParams);
            decorView.addView(fillLeft);
        }
        if (fillRight != null) {
            decorView.removeView(fillRight);
        }
        if (right != 0) {
            FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(Math.abs(right), ViewGroup.LayoutParams.MATCH_PARENT);
            rightParams.gravity = Gravity.END;
            rightParams.setMargins(0, 0, 0, 0);
            fillRight = fillLayoutView(rightParams);
            decorView.addView(fillRight);
        }

        if (fillTop != null) {
            decorView.removeView(fillTop);
        }
        if (top != 0) {

            FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.abs(top));
            topParams.gravity = Gravity.TOP;
            topParams.setMargins(0, 0, 0, 0);
            fillTop = fillLayoutView(topParams);
            decorView.addView(fillTop);
        }

        if (fillBottom != null) {
            decorView.removeView(fillBottom);
        }
        if (bottom != 0) {
            FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.abs(bottom));
            bottomParams.gravity = Gravity.BOTTOM;
            bottomParams.setMargins(0, 0, 0, 0);
            fillBottom = fillLayoutView(bottomParams);
            decorView.addView(fillBottom);
        }
    }

    public <T extends View> T findViewById(@IdRes int viewId) {
        // Needs a root view; after onDestroy mRootView is null.
        return mRootView.findViewById(viewId);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void onStart() {
        LogWebUtils.i("start activity:" + System.identityHashCode(mActivity));
        if (mActivity == null) {
            return;
        }
        LogWebUtils.i("start rootView:" + System.identityHashCode(mRootView));
        if (mRootView == null) {
            return;
        }
        // A second onStart while shown does nothing.
        if (isShowing) {
            return;
        }
        // Paddings are recomputed from firstAngle before the view becomes visible.
        setFullPaddings();
        mRootView.setVisibility(View.VISIBLE);
        isShowing = true;
        mRootView.setFocusable(true);
        mRootView.setFocusableInTouchMode(true);
        requestFocus();
        ((ViewGroup) mRootView.getParent()).setOnTouchListener((v, event) -> {
            LogWebUtils.d("onTouch");
            if (mRootView == null) {
                return false;
            }
            if (mRootView.getVisibility() == View.VISIBLE) {
                mRootView.requestFocus();
            }
            return false;
        });
        // Fillers are shown only in full mode.
        if (isFull()) {
            setFillViewVisibility(View.VISIBLE);
        }
    }

    public void requestFocus() {
        mRootView.requestFocus();
    }

    public void onStop() {
        if (!isShowing) {
            return;
        }
        if (mRootView == null) {
            return;
        }
        // Cleared before the parent check, so a detached root still counts as hidden.
        isShowing = false;
        if (mRootView.getParent() == null) {
            return;
        }
        mRootView.setVisibility(View.GONE);
        setFillViewVisibility(View.GONE);
    }

    private void setFillViewVisibility(int visibility) {
        if (fillBottom != null) {
            fillBottom.setVisibility(visibility);
        }
        if (fillTop != null) {
            fillTop.setVisibility(visibility);
        }
        if (fillRight != null) {
            fillRight.setVisibility(visibility);
        }
        if (fillLeft != null) {
            fillLeft.setVisibility(visibility);
        }
    }

    public void onDestroy() {
        if (mOrientationListener != null) {
            // Disabled first, even when there is no root view.
            mOrientationListener.disable();
        }
        if (mRootView == null) {
            return;
        }
        isShowing = false;
        if (mRootView.getParent() == null) {
            return;
        }
        // Fillers go to the decor view, which is this parent when addRootView attached the root,
        // so they are removed from the same parent.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        parent.removeView(mRootView);
        mRootView = null;
        if (fillBottom != null) {
            parent.removeView(fillBottom);
            fillBottom = null;
        }
        if (fillTop != null) {
            parent.removeView(fillTop);
            fillTop = null;
        }
        if (fillRight != null) {
            parent.removeView(fillRight);
            fillRight = null;
        }
        if (fillLeft != null) {
            parent.removeView(fillLeft);
            fillLeft = null;
        }
    }

    public boolean isFull() {
        return full;
    }

    public void setFull(boolean full) {
        this.full = full;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void setShowing(boolean showing) {
        isShowing = showing;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
