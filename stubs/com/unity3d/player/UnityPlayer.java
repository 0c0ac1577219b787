/*
 * Nothing here sets the field; callers must assign it.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player class, which Unity itself supplies at run time: it holds the activity
 * the game runs in. Used only to compile and test the plug-in; the jar leaves it out.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
