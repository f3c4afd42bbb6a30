/*
 * Tests the SDK's static Log wrapper: level filtering, printing stack traces, turning level names
 * into levels, and reading zapr.properties from the external files folder. The level is static
 * state that carries from one call to the next, so every check sets it first. Each message reaches
 * logcat with the prefix "#ZAPR#: ".
 */
package com.zalteza.zapr.basesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest
{
    /** Logs one message at each level and returns what reached logcat. */
    private static List<String> logEachLevel(Log.LOG_LEVEL level)
    {
        Log.setLogLevel(level);
        // Clearing the log leaves only this call's five messages under tag "T".
        ShadowLog.clear();
        Log.v("T", "v");
        Log.d("T", "d");
        Log.i("T", "i");
        Log.w("T", "w");
        Log.e("T", "e");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T"))
            logged.add(item.msg);
        return logged;
    }

    @Test
    public void eachLevelLetsThroughItselfAndWhatFollowsIt()
    {
        // The levels run verbose, debug, info, warn, error, none. At info, v and d are dropped.
        assertEquals(List.of("#ZAPR#: v", "#ZAPR#: d", "#ZAPR#: i", "#ZAPR#: w", "#ZAPR#: e"), logEachLevel(Log.LOG_LEVEL.verbose));
        assertEquals(List.of("#ZAPR#: i", "#ZAPR#: w", "#ZAPR#: e"), logEachLevel(Log.LOG_LEVEL.info));
        assertEquals(List.of("#ZAPR#: w", "#ZAPR#: e"), logEachLevel(Log.LOG_LEVEL.warn));
        // At error and at none nothing reaches logcat, not even the Log.e message.
        assertEquals(List.of(), logEachLevel(Log.LOG_LEVEL.error));
        assertEquals(List.of(), logEachLevel(Log.LOG_LEVEL.none));
        // The last level set stays in place after the calls.
        assertEquals(Log.LOG_LEVEL.none, Log.getLogLevel());
    }

    @Test
    public void stackTracesPrintFromVerboseToWarnOnly()
    {
        final List<Log.LOG_LEVEL> printed = new ArrayList<>();
        for (final Log.LOG_LEVEL level : Log.LOG_LEVEL.values())
        {
            Log.setLogLevel(level);
            // The override records the current level instead of printing, so the test sees at
            // which levels Log.printStackTrace called it.
            Log.printStackTrace(new Exception() {
                @Override
                public void printStackTrace() {
                    printed.add(level);
                }
            });
        }
        assertEquals(List.of(Log.LOG_LEVEL.verbose, Log.LOG_LEVEL.debug, Log.LOG_LEVEL.info, Log.LOG_LEVEL.warn), printed);
    }

    @Test
    public void levelNamesMatchInAnyCase()
    {
        assertEquals(Log.LOG_LEVEL.debug, Log.getLogLevelValueForString("DeBug"));
        // Both an empty name and an unknown name map to none.
        assertEquals(Log.LOG_LEVEL.none, Log.getLogLevelValueForString(""));
        assertEquals(Log.LOG_LEVEL.none, Log.getLogLevelValueForString("loud"));
    }

    @Test
    public void customPropertiesComeFromTheAppsExternalFilesFolder() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // The result is null while the file does not exist.
        assertNull(Log.getOnDeviceCustomProperties(context));
        try (FileWriter writer = new FileWriter(new File(context.getExternalFilesDir(null), "zapr.properties")))
        {
            // The spaces around "=" are trimmed, so "server = staging" parses as the key server
            // with the value staging.
            writer.write("log_level=debug\nserver = staging\n");
        }
        Map<String, String> properties = Log.getOnDeviceCustomProperties(context);
        assertEquals(Map.of("log_level", "debug", "server", "staging"), properties);
    }
}
