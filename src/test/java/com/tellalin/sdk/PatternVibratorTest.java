/*
 * Robolectric tests that drive a PatternVibrator and watch a shadow Vibrator. Each test builds the
 * vibrator with a thread name and a JSON map from millisecond keys to comma-separated patterns,
 * then starts it. It then attaches MediaPlayers whose shadow position is fixed, and polls the
 * shadow or the log to see what the background thread did. tearDown stops whichever instance the
 * test last assigned, and the alive helper checks by name that stop ended the thread.
 */
package com.tellalin.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.vibration.PatternVibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class PatternVibratorTest
{
    private Context context;
    private ShadowVibrator vibrator;
    private PatternVibrator patternVibrator;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
        // Logging is switched on so that vibrations() and the failure test can read the "vibrate
        // now", JSONException and hardware messages from the log.
        Logger.setShouldLog(context, true);
    }

    @After
    public void tearDown()
    {
        // Only the instance held in the field at the end of the test is stopped.
        patternVibrator.stop();
    }

    private static MediaPlayer playerAt(int position)
    {
        MediaPlayer player = new MediaPlayer();
        // The shadow fixes getCurrentPosition at the given milliseconds without playing anything,
        // so the position never advances.
        shadowOf(player).setCurrentPosition(position);
        return player;
    }

    /** Waits for the vibration thread, which polls every 10 ms. */
    private static boolean within(long millis, java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        // Sleeps 5 ms between checks, against the 10 ms poll. The check after the loop counts a
        // condition that turns true on the last sleep; it is false only if the condition never
        // held before the deadline.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(5);
        return condition.getAsBoolean();
    }

    private static boolean alive(String threadName)
    {
        // getAllStackTraces holds only live threads, so a name that is missing means the vibration
        // thread has ended.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().equals(threadName))
                return true;
        }
        return false;
    }

    @Test
    public void vibratesThePatternOfTheKeyNearThePlayerPosition() throws Exception
    {
        patternVibrator = new PatternVibrator("vibration-test", context, "{\"1000\":\"0,200,100,200\", \"3000\":\"0,50\"}");
        patternVibrator.start(context);
        patternVibrator.attachMediaPlayer(playerAt(1060));
        // Position 1060 is 60 ms past the 1000 key, and the test expects that to be outside the
        // match, so nothing vibrates.
        assertFalse(within(100, vibrator::isVibrating));
        patternVibrator.attachMediaPlayer(playerAt(3049));
        // Position 3049 is 49 ms past the 3000 key and is expected to match, so the 0,50 pattern
        // reaches the shadow.
        assertTrue(within(1000, vibrator::isVibrating));
        assertArrayEquals(new long[] {0, 50}, vibrator.getPattern());

        patternVibrator.cancelVibration();
        // cancelVibration reaches the platform Vibrator's cancel, which the shadow records.
        assertTrue(vibrator.isCancelled());
        patternVibrator.resume(); // the player was detached
        assertFalse(within(100, vibrator::isVibrating));
        // Position 950 is 50 ms before the 1000 key, so the match also reaches before a key.
        patternVibrator.attachMediaPlayer(playerAt(950));
        assertTrue(within(1000, vibrator::isVibrating));
        assertArrayEquals(new long[] {0, 200, 100, 200}, vibrator.getPattern());

        patternVibrator.cancelVibration();
        Thread.sleep(3000); // the paused loop spins long enough to be compiled
        patternVibrator.stop();
        // stop must end the thread named in the constructor within a second.
        assertTrue(within(1000, () -> !alive("vibration-test")));
    }

    @Test
    public void aPausedPlayerGetsEachPatternOnce() throws Exception
    {
        patternVibrator = new PatternVibrator("paused-test", context, "{\"1000\":\"0,20\"}");
        patternVibrator.start(context);
        patternVibrator.attachMediaPlayer(playerAt(1000));
        Thread.sleep(300);
        // For 300 ms, about 30 polls, the position stays on 1000, yet "vibrate now" is logged only
        // once.
        assertEquals(1, vibrations());
        patternVibrator.attachMediaPlayer(playerAt(2000)); // replayed from the start, it vibrates again
        Thread.sleep(100);
        // Leaving the key for 2000 and coming back arms the pattern again, so a second vibration
        // follows.
        patternVibrator.attachMediaPlayer(playerAt(1000));
        assertTrue(within(1000, () -> vibrations() == 2));
    }

    private static long vibrations()
    {
        try
        {
            // Counts messages containing "vibrate now" under the tag that LoggerTest.logger gives
            // for "TAG". Any exception becomes an AssertionError, so the helper can run inside a
            // BooleanSupplier lambda, which cannot throw checked exceptions.
            return ShadowLog.getLogsForTag((String) LoggerTest.logger("TAG")).stream().filter(item -> item.msg.contains("vibrate now")).count();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    public void badJsonOrNoVibratorStartsNothing() throws Exception
    {
        patternVibrator = new PatternVibrator("v", context, "{\"1000\":");
        patternVibrator.start(context);
        patternVibrator.attachMediaPlayer(playerAt(1000));
        // The JSON is cut off after the key, so the first log entry carries a JSONException.
        assertTrue(ShadowLog.getLogsForTag((String) LoggerTest.logger("TAG")).get(0).throwable instanceof org.json.JSONException);

        vibrator.setHasVibrator(false);
        patternVibrator = new PatternVibrator("v", context, "{\"1000\":\"0,200\"}");
        patternVibrator.start(context);
        patternVibrator.attachMediaPlayer(playerAt(1000));
        assertFalse(within(100, vibrator::isVibrating));
        // The log is not cleared between the two halves, so the JSONException entry stays at index
        // 0 and the hardware message is at index 1.
        assertEquals("Vibrator is not supported by hardware", ShadowLog.getLogsForTag((String) LoggerTest.logger("TAG")).get(1).msg);
    }
}
