// Stand-in for the maker's game-side SDK ad key manager (com.droidhang.util): the ad service is not
// rebuilt; it keeps the activity it is given.
package com.droidhang.util;

import android.app.Activity;

public class AdKeyManager {
    public static Activity activity;

    public static void init(Activity act) {
        activity = act;
    }
}
