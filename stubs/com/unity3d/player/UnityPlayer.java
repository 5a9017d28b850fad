// Stand-in for Unity's player view, the host's class that the game hands to the plug-ins: a plain
// FrameLayout that takes their overlay and logs the touches they pass on. Unity itself is not here.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    /**
     * Only logs it; Unity's player hands the event to the game.
     */
    public boolean injectEvent(MotionEvent event) {
        Log.i("UnityPlayer", "injectEvent " + MotionEvent.actionToString(event.getAction())
                + " at " + event.getX() + "," + event.getY());
        return true;
    }
}
