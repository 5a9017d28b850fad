/*
 * Checks the intents SharePlugin starts, read off the activity's shadow. Mail and share go through
 * a chooser that wraps the generic send as EXTRA_INTENT, while SMS is started directly and the
 * clip is read back from the clipboard service. setUp points the singleton at a fresh activity.
 * installShareApp registers fake apps so the last test can check the per-app initial intents the
 * chooser carries.
 */
package com.renbevo.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {

    private Activity activity;
    private SharePlugin plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = SharePlugin.instance();
        plugin.onCreate(activity, new UnityPlayer(activity));
    }

    /**
     * Takes the next started intent, checks that it is a chooser with the given title and returns
     * the intent it wraps.
     */
    private Intent startedChooserTarget(String title) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sendEmailWithImageSendsContentStream() throws Exception {
        File shot = new File(activity.getExternalFilesDir(null), "shot.png");
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        plugin.sendEmail("Come play", "Scored 12", "a@example.com", shot.getPath());
        Intent send = startedChooserTarget("Send mail ...");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // With a file path the type becomes application/image and the file goes as a content Uri
        // with read permission granted, so the receiving app can open it; reading the three bytes
        // back proves the Uri resolves to the file.
        assertEquals("application/image", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(new byte[] {1, 2, 3}, activity.getContentResolver().openInputStream(stream).readAllBytes());
        // The recipient address is added to the body after a newline.
        assertEquals("Scored 12\na@example.com", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Come play", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void sendEmailWithoutImageStaysMail() {
        plugin.sendEmail("Come play", "Scored 12", "a@example.com", null);
        Intent send = startedChooserTarget("Send mail ...");
        assertEquals("message/rfc822", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sendSMSOpensMessagingWithBody() {
        plugin.sendSMS("Come play", "Scored 12");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:"), sms.getData());
        // Subject and body share sms_body, joined by a newline, and SENDTO goes to a messaging app
        // without a chooser.
        assertEquals("Come play\nScored 12", sms.getStringExtra("sms_body"));
    }

    @Test
    public void copyToClipboardSetsPlainTextClip() {
        plugin.copyToClipboard("code", "FRIEND-42");
        ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("code", clip.getDescription().getLabel().toString());
        assertEquals("FRIEND-42", clip.getItemAt(0).getText().toString());
    }

    @Test
    public void shareContentOpensChooserTitledWithGameName() {
        plugin.shareContent("Letters", "https://example.com/g", "Come play", "Scored 12", null);
        // The chooser's title is "Game" here, although the first argument is "Letters".
        Intent send = startedChooserTarget("Game");
        // The generic text is the body, a newline and then the link; the subject carries the
        // message.
        assertEquals("Scored 12\nhttps://example.com/g", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Come play", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private void installShareApp(String packageName, String activityName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        info.nonLocalizedLabel = packageName;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*"), info);
    }

    @Test
    public void shareContentChoosesWhatEachAppGets() {
        // The first three must get their own entries, the fourth and sixth must get none, and the
        // fifth becomes the generic target's package.
        installShareApp("com.facebook.katana", "com.facebook.Share");
        installShareApp("com.google.android.gm", "com.google.android.gm.Compose");
        installShareApp("com.whatsapp", "com.whatsapp.Share");
        installShareApp("com.google.android.apps.docs", "com.google.android.apps.docs.UploadSharedItemActivity");
        installShareApp("com.android.email", "com.android.email.Compose");
        installShareApp("com.example.unknown", "com.example.unknown.Share");

        plugin.shareContent("Letters", "https://example.com/g", "Come play", "Scored 12", null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent generic = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.email", generic.getPackage());

        Map<String, Intent> byApp = new HashMap<>();
        // Each initial intent is a LabeledIntent; keying them by source package lets the checks
        // below find each app's entry.
        for (Parcelable labeled : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
            byApp.put(((LabeledIntent) labeled).getSourcePackage(), (Intent) labeled);
        // A TreeSet sorts the keys, so the comparison does not depend on the map's order.
        assertEquals("[com.facebook.katana, com.google.android.gm, com.whatsapp]",
                new java.util.TreeSet<>(byApp.keySet()).toString());
        // The first app gets only the link, the second the body and link, and the third the game
        // name and link, sent straight to its share activity.
        assertEquals("https://example.com/g", byApp.get("com.facebook.katana").getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Scored 12\nhttps://example.com/g", byApp.get("com.google.android.gm").getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Letters\nhttps://example.com/g", byApp.get("com.whatsapp").getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.whatsapp.Share", byApp.get("com.whatsapp").getComponent().getClassName());
    }
}
