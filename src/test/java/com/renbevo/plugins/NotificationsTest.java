/*
 * Checks the notification path end to end. LocalNotificationsPlugin enqueues, WorkManager's test
 * driver runs NotificationWorker on the calling thread, and the shadow NotificationManager shows
 * what was posted. The tests then fire PendingIntents to exercise NotificationReceiver. The helper
 * post schedules with zero delay, so the worker has run by the time scheduleLocalNotification
 * returns, and it looks the result up by its numeric id.
 */
package com.renbevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.wordlicious.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPendingIntent;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Activity activity;
    private LocalNotificationsPlugin plugin;
    private NotificationManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WorkManagerTestInitHelper.initializeTestWorkManager(activity,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The plug-in is a singleton that outlives each test, so onCreate points it at this test's
        // activity. Robolectric gives each test fresh preferences, and only one test sets the
        // flag, so the rest rely on the worker posting when no flag is stored.
        plugin = LocalNotificationsPlugin.instance();
        plugin.onCreate(activity, new UnityPlayer(activity));
        manager = activity.getSystemService(NotificationManager.class);
    }

    /** Schedules with no delay, so WorkManager runs the worker at once, and returns what it posted. */
    private Notification post(String id, String notificationType, String priority, String gameData, String image) {
        plugin.scheduleLocalNotification(0, id, "Title " + id, "Text", notificationType, "Collect", "Later",
                priority, gameData, image);
        // The id must parse as an integer, since it is the notification id; getNotification gives
        // null when nothing was posted.
        return shadowOf(manager).getNotification(Integer.parseInt(id));
    }

    @Test
    public void scheduledNotificationIsPostedAfterItsDelay() throws Exception {
        plugin.scheduleLocalNotification(60, "7", "Gift", "Come back", "3", null, null, "0", null, null);
        // Nothing is posted while the delay runs; 60 s becomes the 60000 ms checked below.
        assertEquals(0, shadowOf(manager).size());
        WorkInfo work = WorkManager.getInstance(activity)
                .getWorkInfosByTag(NotificationWorker.class.getName()).get().get(0);
        assertEquals(60000, work.getInitialDelayMillis());
        // Marking the delay met runs the worker at once on the synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(activity).setInitialDelayMet(work.getId());
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("Gift", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void switchedOffNotificationsPostNothing() {
        plugin.setNotificationsEnabled(false);
        // With the flag off the worker posts nothing, so post returns null.
        assertNull(post("7", "3", "0", null, null));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void workerPostsPlainNotificationForReceiver() {
        Notification posted = post("7", "3", "0", null, null);
        // An id outside the button range gives no actions, and the tap is a broadcast to
        // NotificationReceiver that carries the id back.
        assertNull(posted.actions);
        ShadowPendingIntent tap = shadowOf(posted.contentIntent);
        assertTrue(tap.isBroadcast());
        assertEquals(NotificationReceiver.class.getName(), tap.getSavedIntent().getComponent().getClassName());
        assertEquals(7, tap.getSavedIntent().getIntExtra("notificationId", 0));
    }

    @Test
    public void collectActionsOnlyForIds9001To9149() {
        // Checks both edges of the range: 9000 and 9150 get no buttons, while 9001 and 9149 get
        // two, dismiss text first. The first is also posted at PRIORITY_MAX although its priority
        // is "0".
        assertNull(post("9000", "5", "0", null, null).actions);
        Notification first = post("9001", "5", "0", null, null);
        assertEquals("Later", first.actions[0].title);
        assertEquals("Collect", first.actions[1].title);
        assertEquals(Notification.PRIORITY_MAX, first.priority);
        assertEquals(2, post("9149", "5", "0", null, null).actions.length);
        assertNull(post("9150", "5", "0", null, null).actions);
    }

    @Test
    public void notificationTypeChoosesWhatTapOpens() {
        // Type "14" turns the tap into an ACTION_VIEW activity intent for the url in gameData's
        // JSON; a null type falls back to the broadcast to the receiver.
        ShadowPendingIntent install = shadowOf(post("7", "14", "0", "{\"url\":\"https://example.com/get\"}", null).contentIntent);
        assertTrue(install.isActivityIntent());
        assertEquals(Intent.ACTION_VIEW, install.getSavedIntent().getAction());
        assertEquals(Uri.parse("https://example.com/get"), install.getSavedIntent().getData());
        assertTrue(shadowOf(post("8", null, "0", null, null).contentIntent).isBroadcast());
    }

    @Test
    public void priorityChoosesChannel() {
        // Priority "1" selects the channel created with IMPORTANCE_HIGH and gives PRIORITY_MAX;
        // "0" selects the other channel at PRIORITY_DEFAULT.
        Notification high = post("7", "3", "1", null, null);
        assertEquals("slc_channel_02", high.getChannelId());
        assertEquals(Notification.PRIORITY_MAX, high.priority);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("slc_channel_02").getImportance());
        Notification normal = post("8", "3", "0", null, null);
        assertEquals("slc_channel_01", normal.getChannelId());
        assertEquals(Notification.PRIORITY_DEFAULT, normal.priority);
    }

    @Test
    public void servedImageGivesBigPictureAndRefusedOneIsLeftOut() throws Exception {
        // Serves the app icon's bytes as a real image from a local server on a free port, obtained
        // by binding port 0. The worker downloads the image while post runs, so the server is
        // stopped only after that.
        byte[] png = activity.getResources().openRawResource(R.mipmap.app_icon).readAllBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gift.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/gift.png";
        try {
            Notification withImage = post("7", "3", "0", null, url);
            // A picture style records its class name as EXTRA_TEMPLATE.
            assertEquals(Notification.BigPictureStyle.class.getName(), withImage.extras.getString(Notification.EXTRA_TEMPLATE));
        } finally {
            server.stop(0);
        }
        // The same url fails to load once the server has stopped, yet the notification is still
        // posted, only without a picture.
        Notification refused = post("8", "3", "0", null, url);
        assertFalse(refused.extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void tapCancelsAndOpensGameWithExtras() throws Exception {
        // Fires the tap and idles the main looper to deliver the broadcast; the receiver must
        // cancel 9001 and start the launch activity in a new task with the posted extras.
        post("9001", "5", "0", "{\"coins\":5}", null).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(9001));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(9001, started.getIntExtra("notificationId", 0));
        assertEquals("{\"coins\":5}", started.getStringExtra("gameData"));
    }

    @Test
    public void dismissActionOnlyCancels() throws Exception {
        // actions[0] is the dismiss button: the notification is cancelled and no activity starts.
        post("9001", "5", "0", null, null).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(9001));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
