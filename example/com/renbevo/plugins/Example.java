/*
 * Builds one activity with the stub player as its content, passes both to the share and ripple
 * plug-ins through onCreate, then calls each plug-in method once and prints the intents, clip,
 * views and notifications each one leaves behind. The notification half needs WorkManager's test
 * setup with a synchronous executor before the plug-in enqueues anything, so that releasing a
 * delay runs NotificationWorker at once on this thread. Steps print in call order, except that 9
 * comes before 8: the delays must be released before there is anything posted to read.
 */
package com.renbevo.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * The game's part, run under Robolectric: it makes its activity and player view, starts the
 * plug-ins and calls each job once, printing what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Sends Log output to the console, so lines logged by the plug-ins and the stub player
        // appear among the printed steps, such as the injected touch under step 6.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer player = new UnityPlayer(activity);
        activity.setContentView(player);

        SharePlugin share = SharePlugin.instance();
        share.onCreate(activity, player);
        RipplePlugin ripple = RipplePlugin.instance();
        ripple.onCreate(activity, player);

        // The game saves its screenshot in the app's files folder, as Unity's persistentDataPath.
        File score = new File(activity.getExternalFilesDir(null), "score.png");
        Files.write(score.toPath(), new byte[] {1, 2, 3});
        share.sendEmail("Come play", "I scored 120 points", "friend@example.com", score.getPath());
        // getNextStartedActivity takes the oldest started intent not yet read, so each print shows
        // the one started by the call just above; a call that started nothing would hand print a
        // null.
        print("1 sendEmail started", shadowOf(activity).getNextStartedActivity());
        share.sendSMS("Come play", "I scored 120 points");
        print("2 sendSMS started", shadowOf(activity).getNextStartedActivity());
        share.shareContent("Game", "https://example.com/game", "Come play", "I scored 120 points", null);
        print("3 shareContent started", shadowOf(activity).getNextStartedActivity());
        share.copyToClipboard("code", "FRIEND-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        System.out.println("4 copyToClipboard: " + clip.getDescription().getLabel() + " = " + clip.getItemAt(0).getText());

        ripple.ShowRippleView();
        // The overlay is found by its tag; if ShowRippleView added nothing, this is null and the
        // next line throws.
        View overlay = player.findViewWithTag("rippleView");
        System.out.println("5 ShowRippleView added a " + overlay.getClass().getSimpleName() + " tagged "
                + overlay.getTag() + " to the player, children " + player.getChildCount());
        long now = SystemClock.uptimeMillis();
        System.out.println("6 a touch on the overlay:");
        // A down event at 40,60 dispatched to the overlay, expected to reach the player's
        // injectEvent, as RipplePluginTest checks.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 60, 0));
        ripple.RemoveView();
        // After removal findViewWithTag gives null, so this prints null and one child fewer than
        // step 5 showed.
        System.out.println("7 RemoveView: overlay " + player.findViewWithTag("rippleView") + ", children " + player.getChildCount());

        // Has to run before the first enqueue, so that the plug-in's WorkManager.getInstance gets
        // this test instance; the synchronous executor runs work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        LocalNotificationsPlugin notifications = LocalNotificationsPlugin.instance();
        notifications.onCreate(activity, player);
        notifications.setNotificationsEnabled(true);
        // Type "7" becomes notification id 7 and, outside the 9001 to 9149 range, gets no buttons;
        // 9001 below gets the Later and Collect buttons.
        notifications.scheduleLocalNotification(3600, "7", "Your letters are back", "Come and play a round",
                "3", null, null, "0", "{\"level\":12}", null);
        notifications.scheduleLocalNotification(7200, "9001", "Daily gift", "Your coins are waiting",
                "5", "Collect", "Later", "1", "{\"coins\":50}", null);
        WorkManager workManager = WorkManager.getInstance(activity);
        System.out.println("9 two notifications scheduled, then their delays pass:");
        // WorkManager tags each request with its worker's class name, so this lists both; marking
        // the delay met runs the worker at once, so it posts before the loop moves on.
        for (WorkInfo work : workManager.getWorkInfosByTag(NotificationWorker.class.getName()).get()) {
            System.out.println("   work " + work.getState() + ", delayed " + work.getInitialDelayMillis() / 1000 + " s");
            WorkManagerTestInitHelper.getTestDriver(activity).setInitialDelayMet(work.getId());
        }
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
            Notification n = shown.getNotification();
            StringBuilder actions = new StringBuilder();
            for (int i = 0; n.actions != null && i < n.actions.length; i++)
                actions.append(" [").append(n.actions[i].title).append("]");
            System.out.println("8 NotificationWorker posted id " + shown.getId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT) + ", channel " + n.getChannelId() + ", actions" + actions);
        }

        System.out.println("10 the player taps the first notification:");
        // Fires the tap's broadcast; idling the main looper delivers it to NotificationReceiver,
        // which cancels notification 7 and starts the launch activity.
        shadowOf(notificationManager).getNotification(7).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver starts the activity from its own context, not this activity, so it is read
        // from the application's shadow.
        print("   receiver started", shadowOf(activity.getApplication()).getNextStartedActivity());
        System.out.println("   notification 7 left shown: " + (shadowOf(notificationManager).getNotification(7) != null));
        System.out.println("   and dismisses the other:");
        // actions[0] is the dismiss button, so the receiver only cancels, and the started activity
        // below prints null.
        shadowOf(notificationManager).getNotification(9001).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("   notification 9001 left shown: " + (shadowOf(notificationManager).getNotification(9001) != null)
                + ", activity started: " + shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    private static void print(String what, Intent intent) {
        System.out.println(what + ": " + intent);
        printExtras("   ", intent.getExtras());
    }

    /**
     * Walks a bundle depth first. An array value prints as a count of intents, and any other value
     * prints as itself. Each Intent among them has its extras printed three spaces further in, so
     * a chooser with three initial intents shows "3 intents" followed by three nested blocks.
     */
    private static void printExtras(String indent, Bundle extras) {
        if (extras == null) return;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            Object[] items = value instanceof Object[] ? (Object[]) value : new Object[] {value};
            System.out.println(indent + key + " = " + (value instanceof Object[] ? items.length + " intents" : value));
            for (Object item : items)
                if (item instanceof Intent) printExtras(indent + "   ", ((Intent) item).getExtras());
        }
    }
}
