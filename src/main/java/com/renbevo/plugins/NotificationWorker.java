/*
 * Builds and posts one local notification from the input data of a scheduled WorkManager job,
 * unless a stored preference has turned notifications off. doWork checks the preference and hands
 * the input to scheduleNotification. That method picks the channel by priority and optionally
 * downloads an image. It then routes the tap in one of two ways. Type "14" opens a URL taken from
 * the game data JSON. Every other type sends a broadcast to NotificationReceiver, and ids 9001 to
 * 9149 also get Dismiss and Collect buttons.
 */
package com.renbevo.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.wordlicious.android.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NotificationWorker extends Worker {

    /**
     * Notifications with a priority above zero go to CHANNEL_HIGH and all others to
     * CHANNEL_DEFAULT, as chosen in createNotificationChannel.
     */
    private static final String CHANNEL_DEFAULT = "slc_channel_01";
    private static final String CHANNEL_HIGH = "slc_channel_02";

    private static final String TAG = "NotificationWorker";

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        // WorkManager calls doWork on a background thread, so the blocking image download further
        // down runs off the main thread.
        Log.d(TAG, "Performing long running task in scheduled job");
        Context context = getApplicationContext();

        // Check if we are supposed to show the notifications
        // This preference mirrors the user preference for the notifications
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Defaults to true, so notifications are shown until the plugin stores false under this
        // key.
        boolean showNotifications = prefs.getBoolean(LocalNotificationsPlugin.NOTIFICATIONS_ENABLED_PREF, true);
        if(showNotifications)
            scheduleNotification(getInputData());

        // Success is returned even when notifications are off or scheduleNotification returned
        // early after catching an exception. Exceptions thrown outside that catch, such as from
        // parsing a missing "type", leave doWork instead.
        return Result.success();
    }

    private boolean isInstallRecaptureAction(String notificationType){
        // Calling equals on the literal means a null notification_type simply yields false.
        return "14".equals(notificationType);
    }

    private void scheduleNotification(Data input){

        Log.w(TAG, "Started posting the notification");
        Context context = getApplicationContext();

        // The type doubles as the notification id and the broadcast request code, so a later job
        // with the same type replaces the earlier notification.
        int notificationId = Integer.parseInt(input.getString("type"));
        String title = input.getString("title");
        String content = input.getString("message");
        String notificationType = input.getString("notification_type");
        String locCollectText = input.getString("locCollectText");
        String locDismissText = input.getString("locIgnoreText");
        // A priority above zero selects the high channel and, for non-collect ids, maximum
        // priority with vibration. Zero or below stays at default.
        int priority = Integer.parseInt(input.getString("priority"));
        String gameData = input.getString("gameData");
        String image = input.getString("image");
        Bitmap image_bitmap = null;
        // The download blocks until it finishes. A null result leaves the app icon as the large
        // icon.
        if(image != null)
            image_bitmap = getImageFromUrl(image);

        // The tap and dismiss broadcasts share this action and are told apart by the
        // localNotificationAction extra.
        String broadcastAction = context.getPackageName() + ".intent.localNotification";
        boolean defaultAction = isCollectAction(notificationId);
        boolean installRecaptureAction = isInstallRecaptureAction(notificationType);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.android_notification_icon)
            .setContentTitle(title)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon))
            .setColor(context.getResources().getColor(R.color.notification_icon_background))
            .setContentText(content)
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

        // Removes the notification from the shade once it is tapped.
        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 on. Below that, the priority set on the builder
        // decides how the notification appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(createNotificationChannel(notificationManager, priority));
        }

        try{
            if(installRecaptureAction) {

                // Install recapture notifications open the URL given in the game data.
                JSONObject gameDataJson = new JSONObject(gameData);
                Intent gameLinkIntent = new Intent(Intent.ACTION_VIEW);
                gameLinkIntent.setData(Uri.parse(gameDataJson.getString("url")));
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, gameLinkIntent, 0);
                builder.setContentIntent(pendingIntent);

            } else{

                Intent broadcastIntent = new Intent(context, NotificationReceiver.class);
                broadcastIntent.setAction(broadcastAction);
                broadcastIntent.putExtra("notificationId", notificationId);
                broadcastIntent.putExtra("notification_type", notificationType);
                if (gameData != null)
                    broadcastIntent.putExtra("gameData", gameData);
                if(defaultAction)
                    broadcastIntent.putExtra("localNotificationAction", "collect");

                // Using notificationId as the request code keeps the PendingIntents of different
                // types apart. FLAG_ONE_SHOT lets each one fire only once.
                PendingIntent actionIntent = PendingIntent.getBroadcast(context, notificationId,
                        broadcastIntent, PendingIntent.FLAG_ONE_SHOT);

                builder.setContentIntent(actionIntent );

                // For collect ids, the Collect button reuses the tap intent, so tapping either the
                // body or the button sends the same "collect" broadcast.
                if(defaultAction) {

                    Intent dismissIntent = new Intent(context, NotificationReceiver.class);
                    dismissIntent.setAction(broadcastAction);
                    dismissIntent.putExtra("notificationId", notificationId);
                    dismissIntent.putExtra("localNotificationAction", "dissmis");

                    dismissIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // Uses the negated id as the request code because this intent differs from the
                    // tap intents only in extras, and equal intents with the same request code would
                    // share one PendingIntent; tap intents use the positive ids.
                    PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, -notificationId, dismissIntent, PendingIntent.FLAG_ONE_SHOT);
                    // Collect notifications get maximum priority whatever the priority input. On
                    // Android 8 and later, the channel importance still follows priority.
                    builder.setPriority(Notification.PRIORITY_MAX);
                    builder.addAction(R.drawable.android_dismiss_icon, locDismissText, dismissPendingIntent);
                    builder.addAction(R.drawable.android_collect_icon, locCollectText, actionIntent);

                }else {
                    if(priority > 0){
                        builder.setPriority(Notification.PRIORITY_MAX);
                        builder.setVibrate(new long[]{1000});
                    }else {
                        builder.setPriority(Notification.PRIORITY_DEFAULT);
                    }
                }

            }
        }catch (Exception e){
            Log.w(TAG, "Exception when trying to post notification", e);
            return;
        }

        if(image_bitmap != null) {
            builder.setLargeIcon(image_bitmap);
            // The picture replaces the large icon, and bigLargeIcon(null) hides it when expanded
            // so only the picture shows. Any notification with an image is also raised to maximum
            // priority.
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image_bitmap)
                    .bigLargeIcon(null)).setPriority(Notification.PRIORITY_MAX);
        }

        notificationManager.notify(notificationId, builder.build());
        Log.w(TAG, "Finished posting the notification with id " + notificationId);
    }

    /**
     * Connects, decodes the response body and disconnects in finally. Null comes back on any
     * exception, and also when decodeStream cannot decode the body.
     */
    private Bitmap getImageFromUrl(String image) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(image);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            Log.w(TAG, "Exception while trying to parse " + image + " as an image: " + e.toString() + " :: " + e.getStackTrace());
        } finally {
            // Closes the input stream with the connection.
            if (connection != null)
                connection.disconnect();
        }

        return null;
    }

    /**
     * Re-creating an existing channel id is allowed. The system keeps the importance the channel
     * already had, so only the first creation fixes it.
     */
    private String createNotificationChannel(NotificationManager notificationManager, int priority){
        String channelId;
        String channelDescription;
        int importance;
        if(priority > 0) {
            channelId = CHANNEL_HIGH;
            channelDescription = "Alarms";
            importance = NotificationManager.IMPORTANCE_HIGH;
        } else{
            channelId = CHANNEL_DEFAULT;
            channelDescription = "Default";
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }

        NotificationChannel channel = new NotificationChannel(channelId, channelDescription, importance);
        notificationManager.createNotificationChannel(channel);

        return channelId;
    }

    /**
     * Accepts ids strictly between 9000 and 9150. For example, 9000 fails the first test and 9150
     * fails the second, while 9001 and 9149 both return true.
     */
    private boolean isCollectAction(int notId){
        if(notId <= 9000)
            return false;
        else if(notId >= 9150)
            return false;

        return true;
    }
}
