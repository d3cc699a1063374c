/*
 * Checks that ShareHelper builds the share intents the native game asks for and reports each
 * outcome back through NativeGame. A plain share wraps a send intent in a chooser, with text and,
 * for a readable picture, a re-encoded copy in the public Pictures directory sent as a file URI. A
 * channel share targets an installed app found by a package-manager lookup for a text send. It
 * reports a failure when the channel's app is missing or the channel name is unknown.
 */
package com.gallador.cocoskit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import nativegame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops the next activity started from the application context, or null when none is queued.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Writes a 4 by 4 red PNG into the app's files directory under the given name, whatever its
     * extension, and returns the path.
     */
    private String picture(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Registers an activity that resolves a send intent of the given MIME type, so the package
     * manager reports that app as installed.
     */
    private void installApp(String packageName, String activity, String type) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activity;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), info);
    }

    @Test
    public void shareOpensTheChooserWithTextOrAReencodedImage() throws Exception {
        Game.launch();
        ShareHelper.share("Join my crew", null);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Join my crew", send.getStringExtra(Intent.EXTRA_TEXT));

        // The picture named .jpg is shared as image/jpg, and its copy in public Pictures starts
        // with a JPEG byte although the source holds PNG bytes, so it is re-encoded.
        ShareHelper.share("My ship", picture("ship.jpg"));
        send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ship.jpg");
        assertEquals(Uri.fromFile(copy), stream);
        assertEquals((byte) 0xFF, Files.readAllBytes(copy.toPath())[0]); // a JPEG
        // The .png name keeps PNG encoding, so the output format follows the file name and not the
        // source bytes.
        ShareHelper.share("", picture("flag.png"));
        assertEquals((byte) 0x89, Files.readAllBytes(new File(copy.getParentFile(), "flag.png").toPath())[0]); // a PNG

        // A picture that can't be read (no bitmap, as on a device) leaves the text to share.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ShareHelper.share("Lost map", new File(app.getFilesDir(), "map.png").getPath());
        send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Lost map", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Each of the four shares, including the one with the unreadable picture, reports
        // onShareLaunched.
        assertEquals(4, NativeGame.callsTo("onShareLaunched").size());
    }

    @Test
    public void shareOnChannelNamesTheInstalledAppOrFails() {
        Game.launch();
        installApp("com.twitter.android", "com.twitter.composer.Composer", "text/plain");
        // The intent names the registered package and activity directly and does not go through a
        // chooser.
        ShareHelper.shareOnChannel("Ahoy", null, "TWITTER");
        Intent tweet = started();
        assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
        assertEquals("com.twitter.composer.Composer", tweet.getComponent().getClassName());
        assertEquals("Ahoy", tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, NativeGame.callsTo("onShareLaunched").size());

        // No app is registered for this channel, so nothing starts; the failure reaches native
        // code, and the toast shows up once the main looper idles.
        ShareHelper.shareOnChannel("Ahoy", null, "FACEBOOK");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Share channel: FACEBOOK not available"),
                NativeGame.callsTo("onShareFailed").stream().map(call -> call.args[0]).toList());
        assertEquals("Facebook application not found on device.", ShadowToast.getTextOfLatestToast());

        // An unknown channel name starts nothing and is reported with the name as given, while
        // onShareLaunched stays at one.
        ShareHelper.shareOnChannel("Ahoy", null, "sms");
        assertNull(started());
        assertEquals("Share channel: sms not available", NativeGame.callsTo("onShareFailed").get(1).args[0]);
        assertTrue(NativeGame.callsTo("onShareLaunched").size() == 1);
    }
}
