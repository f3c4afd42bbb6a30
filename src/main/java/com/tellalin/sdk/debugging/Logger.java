/*
 * Process-wide debug logging that stays silent until setShouldLog enables it, then sends each
 * message both to a log file and to the Android log. All state is static, so every caller in the
 * process shares one flag, one cached log file and one tracker file. The log file is resolved
 * lazily on the first write, from the application id held by AdManager, and then reused. Tracker
 * messages go to a second file only. The export methods either copy the log file to a folder the
 * user picks or share it through a chooser, and both need that first write to have happened.
 */
package com.tellalin.sdk.debugging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Keep;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.utils.DirectoryPicker;
import com.tellalin.sdk.utils.FileUtils;
import com.tellalin.sdk.utils.PermissionUtils;
import com.tellalin.sdk.utils.StringUtils;
import com.tellalin.sdk.utils.TextValidator;
import com.tellalin.sdk.utils.ToastUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

@Keep
public class Logger
{
    private static final String TAG   = "[POKKT-LOG][v7.0.1][p0]";
    /**
     * Gates every public logging method, including showToast; nothing is written or shown until
     * setShouldLog passes true.
     */
    private static boolean      shouldLog                 = false;
    /**
     * Set by the first successful getLogFile call in saveToFile and cached from then on, so both
     * exports report the file as missing until at least one message has been logged.
     */
    private static File         logFile                   = null;
    /**
     * Prefixed to every line in the log file; filled by setShouldLog, or lazily by saveToFile from
     * the application context whenever TextValidator rejects the current value.
     */
    private static String       packageName               = "";
    private static File         trackerLogFile            = null;

    /**
     * Generate String containing exception data for logging
     */
    private static String buildExceptionString(String message, Throwable exception)
    {
        // The message is written first and the stack trace is appended through a PrintWriter on
        // the same StringWriter; with a null exception the result is just the message.
        StringWriter sw = new StringWriter();
        sw.write(message);
        if (exception != null)
        {
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
        }
        return sw.toString();
    }

    /**
     * Log data for debugging
     */
    public static void d(String message)
    {
        // The file write comes first and swallows all of its own errors, so the logcat line is
        // still emitted when the file cannot be written.
        if (shouldLog)
        {
            saveToFile(message);
            Log.d(TAG, message);
        }
    }

    /**
     * Log data for error logging
     */
    public static void e(String message)
    {
        if (shouldLog)
        {
            saveToFile(message);
            Log.e(TAG, message);
        }
    }

    /**
     * Export common log file to any SD card location.
     */
    public static void exportLog(final Activity activity)
    {
        // Passing false requires external storage permission as well as an initialized log file
        // before the picker opens.
        if (isLogFileExists(activity, false))
        {
            DirectoryPicker directoryPicker = new DirectoryPicker(
                    activity, new DirectoryPicker.DirectoryCallback() {
                @Override
                public void onDirectoryChosen(String directory)
                {
                    Log.d(TAG, directory);
                    if (StringUtils.isNotEmpty(directory))
                    {
                        // The target name is fixed, so choosing the same folder twice reuses the
                        // file already there instead of creating a new one.
                        File targetFile = new File(directory + "/pokktlogs.txt");
                        try
                        {
                            // createNewFile is only tried when the file is missing; a false result
                            // from it means the folder could not take the file, so the export
                            // stops.
                            if (!targetFile.exists() && !targetFile.createNewFile())
                            {
                                Log.e(TAG, "Could not create target file.. choose a different folder.");
                                return;
                            }
                        }
                        catch (IOException e)
                        {
                            Log.e(TAG, "Could not create target file.. choose a different folder.", e);
                            return;
                        }
                        if (targetFile.exists())
                        {
                            FileUtils.copyFile(logFile, targetFile);
                        }
                        else
                        {
                            Log.d(TAG, "Failed to copy log file");
                        }

                    }
                    else
                    {
                        Log.d(TAG, "Invalid chosen directory");
                    }
                }
            });
            directoryPicker.show();
        }
        else
        {
            ToastUtils.showToast(activity, "Log File Not Present");
        }
    }

    /**
     * Export log file to any cloud platform
     */
    public static void exportLogToCloud(Context context)
    {
        // Passing true skips the storage permission check, because the file is shared through a
        // content URI rather than a path.
        if (isLogFileExists(context, true))
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The log may sit in the app's private files, so the target app reads it through
                // the manifest's FileProvider with a read grant.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".logprovider", logFile);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A log file outside the provider's configured paths makes getUriForFile throw,
                // and that is caught below like any failure to start the chooser.
                context.startActivity(Intent.createChooser(intent, "Export Log"));
            }
            catch (Throwable e)
            {
                Log.e(TAG, "Could not export log", e);
            }
        }
        else
        {
            ToastUtils.showToast(context, "Log File Not Present");
        }
    }

    /**
     * Create log file for storing log messages on external storage,
     * or in the app's files directory without storage permission
     */
    private static File getLogFile(Context context)
    {
        File file = null;
        try
        {
            // Without an application id no file is built and the method returns null, so
            // saveToFile retries on every message until an id is available.
            String appKey = AdManager.getInstance().getApplicationId();
            if (StringUtils.isNotEmpty(appKey))
            {
                // With storage permission the file goes to the external storage root, otherwise to
                // the app's files directory; for id abc the name ends in _abc.txt.
                if (PermissionUtils.hasExternalStoragePermission(context))
                {
                    file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/pokktlogs_" + appKey + ".txt");
                }
                else if (context != null)
                {
                    String internalStoragePath = context.getFilesDir().getAbsolutePath();
                    file = new File(internalStoragePath + "/pokktlogs_" + appKey + ".txt");
                }
            }
            if (file == null)
                return file;
            // An existing file is reused; if createNewFile returns false the method falls through
            // and returns null.
            if (file.exists() || file.createNewFile())
            {
                return file;
            }
        }
        catch (Exception e)
        {
            // On an exception the path built so far is returned, which may be null or name a file
            // that was never created.
            Log.e(TAG, e.getMessage(), e);
            return file;
        }
        return null;
    }

    public static boolean getShouldLog()
    {
        return shouldLog;
    }

    /**
     * Create tracker log file for storing logs on external storage,
     * or in the app's files directory without storage permission
     */
    private static File getTrackerLogFile(Context context)
    {
        File file = null;
        try
        {
            // Same naming and location rules as getLogFile, with the tellalinTrackerlogs_ prefix.
            String appKey = AdManager.getInstance().getApplicationId();
            if (StringUtils.isNotEmpty(appKey))
            {
                if (PermissionUtils.hasExternalStoragePermission(context))
                {
                    file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/tellalinTrackerlogs_" + appKey + ".txt");
                }
                else if (context != null)
                {
                    String internalStoragePath = context.getFilesDir().getAbsolutePath();
                    file = new File(internalStoragePath + "/tellalinTrackerlogs_" + appKey + ".txt");
                }
            }
            // Unlike getLogFile, a missing path is reported to logcat here before returning null.
            if (file == null)
            {
                Log.e(TAG, "Could not create tracker log file");
                return null;
            }
            if (file.exists() || file.createNewFile())
            {
                return file;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
            return file;
        }
        return null;
    }

    /**
     * Log data for information logging
     */
    public static void i(String message)
    {
        if (shouldLog)
        {
            saveToFile(message);
            Log.i(TAG, message);
        }
    }

    /**
     * Check whether log file is initialized and, for export to external
     * storage, SDK has permission to write there
     *
     * @param context      context
     * @param exportToCloud true, if file is to be exported to cloud, else false
     *
     * @return true, if log file exists, else false
     */
    private static boolean isLogFileExists(Context context, boolean exportToCloud)
    {
        boolean isFileExists = false;
        if (context == null)
        {
            Log.d(TAG, "Null context");
        }
        else
        {
            // For cloud export only an initialized log file matters; for export to a folder the
            // permission is checked first, so a missing permission is reported even when the file
            // is also missing.
            if (exportToCloud || PermissionUtils.hasExternalStoragePermission(context))
            {
                if (logFile == null)
                {
                    Log.e(TAG, "Could not export log as log file is not initialized yet !!");
                }
                else
                {
                    isFileExists = true;
                }
            }
            else
            {
                Log.d(TAG, "Unable To Write To External Storage. No Permission.");
            }
        }
        return isFileExists;
    }

    /**
     * Log data for tracker logging
     */
    public static void logTracker(String message)
    {
        if (shouldLog)
        {
            // Tracker messages reach only the tracker file, never logcat or the main log file.
            saveToTrackerFile(message);
        }
    }

    /**
     * Log data for exception logging
     */
    public static void printStackTrace(String messages, Throwable e)
    {
        if (shouldLog)
        {
            // The file gets the stack trace as text, while logcat receives the throwable
            // separately and formats it itself.
            saveToFile(buildExceptionString(messages, e));
            Log.e(TAG, messages, e);
        }
    }

    /**
     * Log data for exception logging
     */
    public static void printStackTrace(Throwable e)
    {
        printStackTrace("", e);
    }

    /**
     * Append log message to the log file
     *
     * @param message logged message
     */
    private static void saveToFile(String message)
    {
        BufferedWriter out = null;
        try
        {
            // A null result leaves logFile null, so resolution is tried again on the next message
            // rather than given up.
            if (logFile == null)
            {
                logFile = getLogFile(AdManager.getInstance().getApplicationContext());
            }
            if (logFile != null)
            {
                // The file is opened in append mode and closed within each call, so no handle is
                // held between messages.
                FileWriter fstream = new FileWriter(logFile, true); //true tells to append data.
                out = new BufferedWriter(fstream);
                if (!TextValidator.isValid(packageName))
                {
                    packageName = AdManager.getInstance().getApplicationContext().getPackageName();
                }
                // Each entry is the time in epoch milliseconds, the package name and the message
                // separated by spaces, followed by a blank line that keeps entries apart.
                out.write(System.currentTimeMillis() + " " + packageName + " " + message);
                out.newLine();
                out.newLine();
                out.flush();
                out.close();
            }
        }
        catch (Exception ignored)
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ignored_)
                {
                }
            }
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    /**
     * Append message to the tracker log file
     *
     * @param message logged message
     */
    private static void saveToTrackerFile(String message)
    {
        BufferedWriter out = null;
        try
        {
            if (trackerLogFile == null)
            {
                // Same lazy resolution as saveToFile: a null result is retried on the next tracker
                // message.
                trackerLogFile = getTrackerLogFile(AdManager.getInstance().getApplicationContext());
            }
            if (trackerLogFile != null)
            {
                FileWriter fstream = new FileWriter(trackerLogFile, true); //true tells to append data.
                out = new BufferedWriter(fstream);
                // Written raw, without the timestamp and package prefix that the main log file
                // adds.
                out.write(message);
                out.newLine();
                out.newLine();
                out.flush();
                out.close();
            }
        }
        catch (Exception ignored)
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ignored_)
                {
                }
            }
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    /**
     * Define to enable or disable logging
     * By default, it is disabled.
     *
     * @param shouldLog true to enable, false for disable.
     */
    public static void setShouldLog(Context context, boolean shouldLog)
    {
        // The flag is global for the process; the context is optional and is only used to capture
        // the package name for file entries.
        Logger.shouldLog = shouldLog;
        if (context != null)
        {
            packageName = context.getPackageName();
        }
    }

    /**
     * Showing Toast when logging is enabled.
     */
    public static void showToast(Context context, String message)
    {
        if (shouldLog)
        {
            // Toast.makeText needs a thread with a Looper, so this must be called from such a
            // thread, usually the main one.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Log data for verbose logging
     */
    public static void v(String message)
    {
        if (shouldLog)
        {
            saveToFile(message);
            Log.v(TAG, message);
        }
    }

    /**
     * Log data for warning logging
     */
    public static void w(String message)
    {
        if (shouldLog)
        {
            saveToFile(message);
            Log.w(TAG, message);
        }
    }
}
