/*
 * Robolectric tests of Logger, covering five behaviors. Each level goes to logcat under Logger's
 * TAG and, when an application id is set, also to a file. Tracker text goes only to its own file,
 * and nothing is written while logging is off. exportLog copies the log through the folder picker,
 * and exportLogToCloud shares it with a readable content uri. Toasts show only while logging.
 * Reflection reads Logger's private fields and clears its cached files before each test.
 */
package com.tellalin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.tellalin.sdk.debugging.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest
{
    private Application app;

    /** A private static field of Logger: its tag and the files it keeps for the process. */
    static Object logger(String name) throws Exception
    {
        // getDeclaredField finds only fields declared in Logger itself, and the null target works
        // because the field is static.
        java.lang.reflect.Field field = Logger.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Before
    public void setUp() throws Exception
    {
        // the log files are kept for the process: each test starts without them
        for (String name : new String[] {"logFile", "trackerLogFile"})
        {
            java.lang.reflect.Field field = Logger.class.getDeclaredField(name);
            field.setAccessible(true);
            // Nulling the cached files means each test's first log call sets its files up anew.
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // The id abc shows up as the _abc.txt suffix of the file names checked below.
        AdManager.getInstance().init(app, "abc");
        Logger.setShouldLog(app, true);
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private List<String> logcat() throws Exception
    {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag((String) logger("TAG")))
            lines.add(item.type + " " + item.msg);
        return lines;
    }

    @Test
    public void eachLevelGoesToLogcatAndTheAppsLogFile() throws Exception
    {
        Logger.d("d1");
        Logger.i("i1");
        Logger.v("v1");
        Logger.w("w1");
        Logger.e("e1");
        Logger.printStackTrace("p1", new IllegalStateException("boom"));
        // printStackTrace is logged at error level, with only its message in logcat.
        assertEquals(List.of(Log.DEBUG + " d1", Log.INFO + " i1", Log.VERBOSE + " v1", Log.WARN + " w1", Log.ERROR + " e1", Log.ERROR + " p1"), logcat());

        File logFile = (File) logger("logFile");
        assertEquals(app.getFilesDir(), logFile.getParentFile());
        assertTrue(logFile.getName(), logFile.getName().endsWith("_abc.txt"));
        String log = read(logFile);
        // Entries are separated by a blank line, and each starts with a number and the package
        // name, as the pattern for entry 0 shows.
        String[] entries = log.split("\n\n");
        assertTrue(entries[0], entries[0].matches("\\d+ " + app.getPackageName() + " d1"));
        assertTrue(entries[4], entries[4].endsWith(" e1"));
        // The stack trace follows the message with no separator, hence " p1java.lang…".
        assertTrue(entries[5], entries[5].contains(" p1java.lang.IllegalStateException: boom\n\tat "));
    }

    @Test
    public void nothingWhileOffAndNoFileWithoutAnApplicationId() throws Exception
    {
        Logger.setShouldLog(app, false);
        Logger.d("off");
        Logger.logTracker("off");
        assertTrue(logcat().isEmpty());
        // While logging is off there are no files at all, not even an empty log file.
        assertEquals(0, app.getFilesDir().list().length);

        Logger.setShouldLog(app, true);
        // An empty application id keeps the logcat output but writes no file.
        AdManager.getInstance().init(app, "");
        Logger.d("no id");
        assertEquals(List.of(Log.DEBUG + " no id"), logcat());
        assertEquals(0, app.getFilesDir().list().length);
    }

    @Test
    public void trackerTextGoesRawToItsOwnFileOnly() throws Exception
    {
        Logger.logTracker("t1");
        Logger.logTracker("t2");
        File trackerFile = (File) logger("trackerLogFile");
        assertTrue(trackerFile.getName(), trackerFile.getName().endsWith("_abc.txt"));
        // Each tracker entry is the raw text plus a blank line, with no number or package prefix.
        assertEquals("t1\n\nt2\n\n", read(trackerFile));
        assertTrue(logcat().isEmpty());
    }

    @Test
    public void exportLogCopiesTheLogIntoTheChosenFolder() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Logger.exportLog(activity);
        // Nothing has been logged yet, so the export stops at a toast.
        assertEquals("Log File Not Present", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Logger.exportLog(activity);
        // Granting the permission does not create a file, so a second toast follows.
        assertEquals(2, ShadowToast.shownToastCount());
        Logger.d("to export");
        File log = (File) logger("logFile");
        // With the permission granted, the log file lives in external storage rather than the
        // files directory.
        assertEquals(Environment.getExternalStorageDirectory(), log.getParentFile());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "exports").mkdir());

        Logger.exportLog(activity);
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), picker.getTitle().toString());
        // exports is the only folder, so item 0 opens it in a new dialog.
        picker.clickOnItem(0);
        AlertDialog folder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Environment.getExternalStorageDirectory() + "/exports", shadowOf(folder).getTitle().toString());
        folder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle lets any main-looper work from the choice finish before the contents are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(read(log), read(new File(Environment.getExternalStorageDirectory(), "exports").listFiles()[0]));
    }

    @Test
    public void exportLogToCloudSharesTheLogFile() throws Exception
    {
        Logger.exportLogToCloud(app);
        assertEquals("Log File Not Present", ShadowToast.getTextOfLatestToast());
        // With no file, no chooser is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        Logger.d("to share");
        Logger.exportLogToCloud(app);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // the app that takes the share reads the private log through the granted content uri
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The uri resolves through the app's content resolver to the same bytes as the log file.
        assertEquals(read((File) logger("logFile")), new String(app.getContentResolver().openInputStream(uri).readAllBytes(), "UTF-8"));
    }

    @Test
    public void showToastOnlyWhileLogging()
    {
        Logger.setShouldLog(app, false);
        Logger.showToast(app, "hidden");
        // A toast requested while logging is off is not shown.
        assertFalse(ShadowToast.showedToast("hidden"));
        Logger.setShouldLog(app, true);
        Logger.showToast(app, "shown");
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
    }
}
