/*
 * Wraps android.util.Log behind one static level shared by all callers. Each v/d/i/w/e call goes
 * through logMessage, which writes with the caller's tag and a fixed prefix only when the level
 * admits it. The default level, error, and the level none both suppress all output. Helpers parse
 * a level from text and read key/value pairs from a properties file in the app's external files
 * directory.
 */
package com.zalteza.zapr.basesdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class Log {

    private final static String LOG_PREFIX = "#ZAPR#: ";
    private static final String TAG = "Zapr";
    private static LOG_LEVEL logLevel = LOG_LEVEL.error;

    /**
     * For verbose through warn on API 19 or later, also enables WebView contents debugging for the
     * whole process; a later switch to error or none does not turn it off.
     */
    public static void setLogLevel(LOG_LEVEL level) {
        logLevel = level;
        if (logLevel == LOG_LEVEL.verbose || logLevel == LOG_LEVEL.debug || logLevel == LOG_LEVEL.info || logLevel == LOG_LEVEL.warn) {
            try {
                if (Build.VERSION.SDK_INT >= 19) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            } catch (Exception e) {
                android.util.Log.w(TAG, "Error while enabling remote WebView debug");
            }
        }
    }

    public static LOG_LEVEL getLogLevel() {
        return logLevel;
    }

    public static void v(final String TAG, final String msg) {
        logMessage(LOG_LEVEL.verbose, TAG, msg);
    }

    public static void d(final String TAG, final String msg) {
        logMessage(LOG_LEVEL.debug, TAG, msg);
    }

    public static void i(final String TAG, final String msg) {
        logMessage(LOG_LEVEL.info, TAG, msg);
    }

    public static void w(final String TAG, final String msg) {
        logMessage(LOG_LEVEL.warn, TAG, msg);
    }

    public static void e(final String TAG, final String msg) {
        logMessage(LOG_LEVEL.error, TAG, msg);
    }


    /**
     * The TAG parameter shadows the field. A message is written only when its severity is at or
     * above the set level, which must be verbose through warn. For example, at info, e, w and i
     * are written, while d and v are dropped.
     */
    private static void logMessage(LOG_LEVEL level, final String TAG, final String msg) {

        /** Nothing is logged when the log level is error **/
        if (logLevel != LOG_LEVEL.error) {

            // none passes the check above but appears in no list below, so it also logs nothing.
            switch (level) {
                case error:
                    if (logLevel == LOG_LEVEL.verbose || logLevel == LOG_LEVEL.debug || logLevel == LOG_LEVEL.info || logLevel == LOG_LEVEL.warn || logLevel == LOG_LEVEL.error) {
                        android.util.Log.e(TAG, LOG_PREFIX + msg);
                    }
                    break;
                case warn:
                    if (logLevel == LOG_LEVEL.verbose || logLevel == LOG_LEVEL.debug || logLevel == LOG_LEVEL.info || logLevel == LOG_LEVEL.warn) {
                        android.util.Log.w(TAG, LOG_PREFIX + msg);
                    }
                    break;
                case info:
                    if (logLevel == LOG_LEVEL.verbose || logLevel == LOG_LEVEL.debug || logLevel == LOG_LEVEL.info) {
                        android.util.Log.i(TAG, LOG_PREFIX + msg);
                    }
                    break;
                case debug:
                    if (logLevel == LOG_LEVEL.verbose || logLevel == LOG_LEVEL.debug) {
                        android.util.Log.d(TAG, LOG_PREFIX + msg);
                    }
                    break;


                case verbose:
                    if (logLevel == LOG_LEVEL.verbose) {
                        android.util.Log.v(TAG, LOG_PREFIX + msg);
                    }
                    break;

            }
        }
    }

    /**
     * Goes to standard error, not logcat, and only at verbose through warn.
     */
    public static void printStackTrace(final Exception exception) {
        if (exception != null && logLevel != LOG_LEVEL.none && logLevel != LOG_LEVEL.error) {
            exception.printStackTrace();
        }
    }

    /**
     * The filters test explicit lists rather than ordinals, so a new constant needs each list
     * updated.
     */
    public enum LOG_LEVEL {
        verbose, debug, info, warn, error, none
    }

    /**
     * "DEBUG" lower-cases with Locale.ROOT to debug. Null, empty or unknown text gives none.
     */
    public static LOG_LEVEL getLogLevelValueForString(String logLevelStr) {
        LOG_LEVEL logLevel = LOG_LEVEL.none;
        if (!TextUtils.isEmpty(logLevelStr)) {
            try {
                logLevel = LOG_LEVEL.valueOf(logLevelStr.toLowerCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                android.util.Log.e(TAG, "Invalid log_level string");
            }
        }
        return logLevel;
    }

    /**
     * Returns null when there is no external directory, the file is missing or not a regular file,
     * or loading fails.
     */
    @SuppressLint("HardwareIds")
    public static Map<String, String> getOnDeviceCustomProperties(Context ctx) {

        Map<String, String> propMap = null;
        InputStream inputStream = null;
        try {
            String filename = "zapr.properties";
            File directory = ctx.getExternalFilesDir(null);
            if (directory == null) {
                return propMap;
            }
            File file = new File(directory.getAbsolutePath() + "/" + filename);

            if (file.exists() && file.isFile()) {
                Properties properties = new Properties();
                try {
                    inputStream = new FileInputStream(file);
                    properties.load(inputStream);
                    // Created only after load succeeds, so a failed read returns null rather than
                    // a partial map.
                    propMap = new HashMap<>();
                    for (String key : properties.stringPropertyNames()) {
                        propMap.put(key, properties.getProperty(key));
                    }
                } catch (IOException e) {
                    android.util.Log.w(TAG, "Error while loading custom properties file");
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        // no-op
                    }
                }

            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "Error while loading custom properties file!");
        }
        return propMap;

    }

}
