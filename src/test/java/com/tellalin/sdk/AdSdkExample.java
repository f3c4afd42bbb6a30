/*
 * A walkthrough that asserts nothing. It prints the files the logger writes to external storage
 * once the storage permission is granted. It then drives a log export through the folder picker, a
 * share chooser and a toast. Last, it runs a pattern vibrator that follows a MediaPlayer's
 * position and prints the vibrator state.
 */
package com.tellalin.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.vibration.PatternVibrator;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Example: does an app's part and no more. It hands AdManager its id, logs, exports the log, and
 * vibrates along a MediaPlayer, printing what came out.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkExample
{
    @Test
    public void run() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With this permission granted, the logger writes to external storage, so the listing
        // below finds its files.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AdManager.getInstance().init(activity, "demo-app");
        Logger.setShouldLog(activity, true);
        Logger.d("ad requested");
        Logger.e("no fill");
        Logger.logTracker("tracker: impression");
        File storage = Environment.getExternalStorageDirectory();
        for (File file : storage.listFiles())
            System.out.println(file.getName() + ":\n" + read(file));

        // The picker lists only folders, so this gives it one to tap.
        new File(storage, "Download").mkdir();
        Logger.exportLog(activity);
        // exportLog shows the folder picker, rooted at external storage.
        System.out.println("picker shows " + ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() + " folder(s); tapping the first");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // After the tap, the latest dialog shows Download; its positive button chooses that
        // folder, and idle lets the copy finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Download holds only the exported file, so index 0 is that file.
        File exported = new File(storage, "Download").listFiles()[0];
        System.out.println("exported to Download/" + exported.getName() + ":\n" + read(exported));

        Logger.exportLogToCloud(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        System.out.println("share chooser: " + chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        Logger.showToast(activity, "debug toast");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        MediaPlayer player = new MediaPlayer();
        DataSource video = DataSource.toDataSource("ad.mp4");
        // Declares ad.mp4 to the MediaPlayer shadow as 5000 ms long with no preparation delay, so
        // prepare and start succeed without a real file.
        ShadowMediaPlayer.addMediaInfo(video, new ShadowMediaPlayer.MediaInfo(5000, 0));
        player.setDataSource("ad.mp4");
        player.prepare();
        player.start();
        PatternVibrator patternVibrator = new PatternVibrator("ad-vibration", activity, "{\"1000\":\"0,200,100,200\"}");
        patternVibrator.start(activity);
        patternVibrator.attachMediaPlayer(player);
        // The seek target matches the key in the vibration map given above.
        player.seekTo(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // The real sleep gives work off the main looper time to reach the vibrator before it is
        // read.
        Thread.sleep(200);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        System.out.println("at " + player.getCurrentPosition() + " ms the vibrator plays " + Arrays.toString(shadowOf(vibrator).getPattern()));
        patternVibrator.cancelVibration();
        patternVibrator.stop();
        System.out.println("cancelled: " + shadowOf(vibrator).isCancelled());
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
