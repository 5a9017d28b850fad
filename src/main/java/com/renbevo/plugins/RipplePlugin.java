/*
 * Lays a ripple overlay view over the Unity player and takes it away again through one shared
 * instance. ShowRippleView inflates and tags the view, then adds it on the UI thread. RemoveView
 * finds the view by that tag. Touches on the overlay are passed on to the game as well.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.wordlicious.android.R;

public class RipplePlugin extends UnityPlugin implements View.OnTouchListener {

    private static RipplePlugin instance;
    AnimationDrawable animacion;
    private String gameObjectName = "NativeCallbacks";
    private boolean hideForThisGame = false;

    public static RipplePlugin instance() {
        if (instance == null) {
            instance = new RipplePlugin();
        }
        return instance;
    }

    private RipplePlugin() {
        TAG = "RippleDialog";
    }

    @Override
    public void onCreate(Activity mainActivity, UnityPlayer mainPlayer) {
        super.onCreate(mainActivity, mainPlayer);
        Log.i("RipplePlugin", "...onCreate()");
    }

    public void ShowRippleView() {
        try {
            Log.i("RipplePlugin", "ShowRippleView()");
            final View rippleView = unityActivity.getLayoutInflater().inflate(R.layout.ripple_layout, null);
            rippleView.setTag("rippleView");
            rippleView.setOnTouchListener(this);

            unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Adding on the UI thread is required because view hierarchy changes must
                    // happen there, while ShowRippleView may be called from the Unity thread.
                    if (rippleView != null) unityPlayer.addView(rippleView);
                }
            });
        } catch (Exception e) {
            // A failed inflation sets this flag, so every later RemoveView call returns at once
            // for the rest of the session.
            hideForThisGame = true;
        }
    }

    public void RemoveView() {
        if (hideForThisGame) return;
        // Looks the view up by the tag set in ShowRippleView. If none was added, nothing is
        // queued.
        final View rippleView = unityPlayer.getView().findViewWithTag("rippleView");
        if (rippleView == null) return;

        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                unityPlayer.removeView(rippleView);
            }
        });
    }

    @Override
    public boolean onTouch( View v, MotionEvent ev ){
        if ( unityPlayer != null) {
            // The touch goes to Unity first so the game still reacts. Returning the overlay's own
            // handling result then decides whether later events of the gesture arrive here.
            unityPlayer.injectEvent( ev );
        }

        // continue processing the touch event
        return v.onTouchEvent( ev );
    }
}
