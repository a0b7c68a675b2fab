// Stand-in for the Unity player (com.unity3d.player): the host engine is not rebuilt here.
// It holds only what the web view's Unity plug-in path reads: the game's current activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
