// Stand-in for Unity's UnityPlayer, the host engine that loads the plug-in: only the game's
// activity, which the host (the example, a test) sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
