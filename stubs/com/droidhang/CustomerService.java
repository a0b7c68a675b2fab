// Stand-in for the maker's game-side SDK customer service (com.droidhang): the service is not
// rebuilt; it keeps the activity and GL view it is given.
package com.droidhang;

import android.app.Activity;
import android.opengl.GLSurfaceView;

public class CustomerService {
    public static Activity activity;
    public static GLSurfaceView glView;

    public static void init(Activity act, GLSurfaceView view) {
        activity = act;
        glView = view;
    }
}
