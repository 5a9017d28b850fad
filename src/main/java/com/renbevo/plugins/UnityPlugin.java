/*
 * Keeps the activity and player view handed over by onCreate for subclasses. getRootContext
 * derives the application context from that activity, so calling it before onCreate, or after
 * onCreate with a null activity, throws NullPointerException.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the plug-ins that the Unity game calls: onCreate keeps the game's activity and player
 * view for the plug-in's methods.
 */
public class UnityPlugin {

    protected String TAG = "UnityPlugin";
    protected Activity unityActivity;
    protected UnityPlayer unityPlayer;

    public void onCreate(Activity mainActivity, UnityPlayer mainPlayer) {
        unityActivity = mainActivity;
        unityPlayer = mainPlayer;
    }

    protected Context getRootContext() {
        return unityActivity.getApplicationContext();
    }
}
