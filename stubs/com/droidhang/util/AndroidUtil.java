// Stand-in for the maker's game-side SDK utility (com.droidhang.util): keeps the game activity and
// hides its system bars.
package com.droidhang.util;

import android.app.Activity;
import android.view.View;

public class AndroidUtil {
    public static Activity activity;

    public static void init(Activity act) {
        activity = act;
    }

    public static void hideToolbar() {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
