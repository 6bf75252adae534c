/*
 * Stand-in for the Unity host's player class (the host program is not part of this project): only
 * the static currentActivity, which the host sets to the activity the game runs in and the
 * plug-ins read.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
