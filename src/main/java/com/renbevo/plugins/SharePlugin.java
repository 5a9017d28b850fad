/*
 * Gives Unity access to Android sharing. It offers an email chooser that can carry an image
 * through a FileProvider URI, an SMS composer, a share chooser with per-app tailored intents, and
 * clipboard copying. One instance is shared through instance(). onCreate must run before the other
 * methods, because each of them uses the context it stores. filterPackageName decides which apps
 * that accept images get their own tailored entries in shareContent.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.wordlicious.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharePlugin extends UnityPlugin {

    private static SharePlugin instance;
    private Context context;
    private String[] filterPackageName;

    /**
     * Matches by substring, so a fragment matches any package name containing it. The first match
     * returns true.
     */
    private boolean isShareApp(String packageName){
        for(int i = 0; i < filterPackageName.length; i++)
            if(packageName.contains(filterPackageName[i]))
                return true;

        return false;
    }

    public static SharePlugin instance() {
        if (instance == null) {
            instance = new SharePlugin();
        }
        return instance;
    }

    private SharePlugin() {
        TAG = "SharePlugin";
        // Each fragment is matched with contains rather than equals. For example, "com.facebook"
        // matches any package whose name includes that text.
        filterPackageName = new String[] {
            "android.mms",
            "android.apps.docs",
            "android.talk",
            "android.apps.plus",
            "android.email",
            "android.gm",
            "com.facebook",
            "com.twitter",
            "com.whatsapp",
            "android.apps.messaging"
        };
    }

    @Override
    public void onCreate(Activity mainActivity, UnityPlayer mainPlayer) {
        super.onCreate(mainActivity, mainPlayer);
        // Get the context.
        context = getRootContext();
    }


    public void sendEmail (String title, String message, String mailTo, String image ){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // mailTo goes into the body after a newline, not into a recipient extra.
        intent.putExtra(Intent.EXTRA_TEXT, message + "\n" + mailTo);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.setType("message/rfc822");
        if(image != null){
            // A content URI, as a file URI leaving the app throws from Android 7 on; the image must
            // lie in the app's files or cache folders that res/xml/file_paths.xml names.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(image));
            if (uri!=null) {
                // Changing the type makes the chooser list apps that accept an image attachment.
                intent.setType("application/image");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the chosen app read the content URI, which it could not open without this
                // grant.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        unityActivity.startActivity(Intent.createChooser(intent, "Send mail ..."));
    }

    public void sendSMS (String title, String message){
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        // "smsto:" with no number leaves the recipient to be picked in the messaging app, and the
        // text goes in through the "sms_body" extra.
        sendIntent.setData(Uri.parse("smsto:"));
        sendIntent.putExtra("sms_body", title + "\n" + message);
        unityActivity.startActivity(sendIntent);
    }


    /**
     * Builds an email-style base intent wrapped in a chooser. It then queries the apps that accept
     * images and adds a tailored LabeledIntent for each filtered app as an extra chooser entry.
     */
    public void shareContent (String gameName, String URL, String title, String message, String imagePath){

        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        // Share URL
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message + "\n" + URL);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.setType("message/rfc822");

        // The chooser is titled with the game name from resources.
        Intent mainIntent = Intent.createChooser(intent, context.getResources().getText(R.string.game_name));

        Intent intentShareFile = new Intent();
        intentShareFile.setAction(Intent.ACTION_SEND);
        // This intent is never launched. It serves only to ask the package manager which apps
        // accept images.
        intentShareFile.setType("image/*");


        Uri imageUri = null;

        // A file URI is built only below Android 8. On newer versions imageUri stays null, so the
        // tailored intents fall back to text/plain.
        if(imagePath != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                imageUri = Uri.parse("file://" + imagePath);
            }
        }

        // Query which applications can send images
        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> lstActivities = packageManager.queryIntentActivities(intentShareFile, 0);

        if ( !lstActivities.isEmpty()){
            for (ResolveInfo resolveInfo: lstActivities){
                String packageName = resolveInfo.activityInfo.packageName;
                Log.i(TAG,packageName + " " +resolveInfo.activityInfo.name);

                // This check runs before isShareApp, so email packages narrow the base intent
                // instead of getting a labeled entry, even though "android.email" is in the filter
                // list.
                if (packageName.contains("android.email")){
                    intent.setPackage(packageName);
                }
                else if (isShareApp(packageName)){

                    Log.i(TAG,"Share using: " + resolveInfo.activityInfo.name);
                    Intent activityIntent = new Intent(Intent.ACTION_SEND);
                    activityIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));

                    // Packages containing "facebook" receive only the URL as plain text, with no
                    // subject or image.
                    if(packageName.contains("facebook")){
                        activityIntent.setType("text/plain");
                        activityIntent.putExtra(Intent.EXTRA_TEXT, URL);
                    }
                    else {
                        if (imageUri != null) {
                            activityIntent.setType("image/jpeg");
                            activityIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        }
                        else
                            activityIntent.setType("text/plain");

                        // Placed after the type is set, but continue skips adding this activity to
                        // the list.
                        if ( packageName.contains("android.apps.docs") && resolveInfo.activityInfo.name.contains("UploadSharedItemActivity"))
                            continue;

                        // The mail app gets the full message with the URL. Other apps get the game
                        // name instead of the message.
                        if (packageName.contains("android.gm")) {
                            activityIntent.putExtra(Intent.EXTRA_TEXT,  message + "\n" + URL);
                            activityIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                        }
                        else {
                            activityIntent.putExtra(Intent.EXTRA_TEXT, gameName + "\n" + URL);
                            activityIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                        }
                    }


                    // The label and icon come from the resolved activity, so these entries look
                    // like normal chooser rows.
                    intentList.add(new LabeledIntent(activityIntent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
                }

            }
        }



        // The tailored intents are shown in the chooser ahead of its own targets. An empty list
        // just leaves the standard targets.
        mainIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));

        unityActivity.startActivity(mainIntent);

    }

    public void copyToClipboard(final String label, final String text){

        Log.i(TAG,"copyToClipboard");
        // The clipboard is set on the UI thread, using the context stored in onCreate.
        unityActivity.runOnUiThread(new Runnable () {
            public void run() {

                ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(label,text);
                clipboard.setPrimaryClip(clip);
            }});
    }
}
