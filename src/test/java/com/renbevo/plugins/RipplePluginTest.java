/*
 * Checks the ripple overlay against a fresh activity and stub player in each test. ShowRippleView
 * must add one child tagged rippleView, and touches on it must reach the player's injectEvent,
 * read back from the stub's log. RemoveView must take away only that child.
 */
package com.renbevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RipplePluginTest {

    private Activity activity;
    private UnityPlayer player;
    private RipplePlugin plugin;

    @Before
    public void setUp() throws Exception {
        // A new game session: the plug-in keeps a failed inflation for the rest of one.
        Field instance = RipplePlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so set takes null as its target; clearing it makes instance() build
        // a new plug-in.
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new UnityPlayer(activity);
        activity.setContentView(player);
        plugin = RipplePlugin.instance();
        plugin.onCreate(activity, player);
    }

    @Test
    public void showAddsTaggedOverlayToPlayer() {
        plugin.ShowRippleView();
        assertEquals(1, player.getChildCount());
        assertEquals("rippleView", player.getChildAt(0).getTag());
    }

    @Test
    public void touchOnOverlayIsPassedToGame() {
        plugin.ShowRippleView();
        player.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // The text is the stub's injectEvent log line, so the coordinates show as floats.
        assertEquals("injectEvent ACTION_DOWN at 10.0,20.0", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
    }

    @Test
    public void removeTakesOverlayAway() {
        plugin.ShowRippleView();
        plugin.RemoveView();
        assertEquals(0, player.getChildCount());
    }

    @Test
    public void removeWithoutOverlayLeavesGameViews() {
        // An untagged child stands for the game's own view and must survive.
        player.addView(new View(activity));
        plugin.RemoveView();
        assertEquals(1, player.getChildCount());
    }

    @Test
    public void failedInflationTurnsRemoveOffForSession() {
        // A null activity makes inflation fail. After that, even with a good activity,
        // ShowRippleView still adds an overlay, but RemoveView leaves it in place.
        plugin.onCreate(null, player);
        plugin.ShowRippleView();
        plugin.onCreate(activity, player);
        plugin.ShowRippleView();
        plugin.RemoveView();
        assertNotNull(player.findViewWithTag("rippleView"));
    }
}
