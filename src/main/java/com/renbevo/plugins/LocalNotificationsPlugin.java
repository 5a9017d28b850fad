/*
 * Turns a Unity call into a one-time WorkManager request for NotificationWorker: every argument
 * goes as a string into the input Data, the delay becomes the initial delay, and the request is
 * enqueued on the application context's WorkManager. setNotificationsEnabled keeps the on/off flag
 * in the private preferences file named after the package. Both go through getRootContext, so
 * onCreate with an activity must have run.
 */
package com.renbevo.plugins;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Hands local notifications from Unity to WorkManager, where NotificationWorker posts them, and
 * mirrors the user's on/off choice that the worker reads. onCreate must run first.
 */
public class LocalNotificationsPlugin extends UnityPlugin {

    /**
     * The preference key; it is public so the worker reads the flag under the same name.
     */
    public static final String NOTIFICATIONS_ENABLED_PREF = "notificationsEnabled";

    private static LocalNotificationsPlugin instance;

    /**
     * Created on the first call and kept for the process, so it holds the activity from the latest
     * onCreate.
     */
    public static LocalNotificationsPlugin instance() {
        if (instance == null) {
            instance = new LocalNotificationsPlugin();
        }
        return instance;
    }

    private LocalNotificationsPlugin() {
        TAG = "LocalNotificationsPlugin";
    }

    public void setNotificationsEnabled(boolean enabled) {
        Context context = getRootContext();
        // apply writes to disk later but updates the in-memory preferences at once, so a worker
        // that runs straight after sees the new value.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .edit().putBoolean(NOTIFICATIONS_ENABLED_PREF, enabled).apply();
    }

    /**
     * The strings are stored under the keys that NotificationWorker reads; "type" is the
     * notification id and, like "priority", must hold an integer.
     */
    public void scheduleLocalNotification(int delaySeconds, String type, String title, String message,
            String notificationType, String locCollectText, String locIgnoreText, String priority,
            String gameData, String image) {
        Data input = new Data.Builder()
                .putString("type", type)
                .putString("title", title)
                .putString("message", message)
                .putString("notification_type", notificationType)
                .putString("locCollectText", locCollectText)
                .putString("locIgnoreText", locIgnoreText)
                .putString("priority", priority)
                .putString("gameData", gameData)
                .putString("image", image)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setInputData(input)
                .build();
        Log.i(TAG, "scheduleLocalNotification " + type + " in " + delaySeconds + "s");
        // Each call enqueues a new request; no earlier request for the same type is replaced.
        WorkManager.getInstance(getRootContext()).enqueue(request);
    }
}
