/*
 * Handles the broadcast behind a notification's tap or button. It cancels the notification named
 * by the notificationId extra. Unless the action extra is "dissmis", it then opens the app's
 * launch activity with every extra of the broadcast copied on, such as gameData.
 */
package com.renbevo.plugins;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the taps and actions of the notifications that NotificationWorker posts. Each cancels
 * its notification; all but the dismiss action then open the game with the received extras.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, so notification 0 is the one cancelled.
        int notificationId = intent.getIntExtra("notificationId", 0);
        String action = intent.getStringExtra("localNotificationAction");
        Log.i(TAG, "onReceive " + notificationId + " " + action);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        if ("dissmis".equals(action))
            return;

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Needed because the activity is started from a receiver's context, which has no task of
        // its own.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtras(intent);
        context.startActivity(launchIntent);
    }
}
