// Stand-in for the maker's game-side SDK helper (com.droidhang.sdkhelper): in the real app it hands
// these JSON texts to the game's C++ side. Here each one is logged with tag SDKHelper, which is
// where the game would receive it. There is no engine frame to capture.
package com.droidhang.sdkhelper;

import android.app.Activity;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class SDKHelper {
    public static final String TAG = "SDKHelper";
    public static Activity activity;
    public static Cocos2dxGLSurfaceView glView;

    public static void init(Activity act, Cocos2dxGLSurfaceView view) {
        activity = act;
        glView = view;
    }

    public static void onInitGame(String info) {
        Log.i(TAG, "onInitGame: " + info);
    }

    public static void onLogin(String info) {
        Log.i(TAG, "onLogin: " + info);
    }

    public static void onLogout(String info) {
        Log.i(TAG, "onLogout: " + info);
    }

    public static void onPay(String info) {
        Log.i(TAG, "onPay: " + info);
    }

    public static void onAddictInfo(String info) {
        Log.i(TAG, "onAddictInfo: " + info);
    }

    public static byte[] getCaputureScreenBuffer(int width, int height) {
        return null;
    }
}
