/*
 * Fires device vibration patterns in step with MediaPlayer playback. The constructor receives a
 * JSON object whose keys are player positions in milliseconds and whose values are comma-separated
 * timing lists for Vibrator. start parses that JSON into the patterns map, starts a HandlerThread
 * and posts a loop that polls the player position. When the position comes within 50 ms of a key,
 * the matching pattern plays once. Nothing fires until attachMediaPlayer supplies a player;
 * cancelVibration and resume pause and restart the polling, and stop ends the loop for good.
 */
package com.tellalin.sdk.vibration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.TextValidator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class PatternVibrator {

    private static final String CLASS_NAME = PatternVibrator.class.getName();
    private final VibrationThread thread;
    private final String patternJson;
    private MediaPlayer mediaPlayer;
    /**
     * active controls the inner polling loop and threadRunning controls the outer one; stop clears
     * both so the posted runnable returns.
     */
    private volatile boolean active = true;
    private volatile boolean playerAttached = false;
    private volatile boolean threadRunning = true;
    /**
     * Keys are start positions in the player timeline; values are passed as-is to
     * Vibrator.vibrate, so they alternate delay, on and off durations starting with a delay.
     */
    private HashMap<Long, long[]> patterns = new HashMap<>();
    private Vibrator vibrator;
    private Handler handler;
    /**
     * Written by matchPosition and read by the loop and the handler, all on the vibration thread.
     */
    private long vibratePosition;
    /**
     * The start time that last fired. It fires no more while the player stays in its window.
     */
    private long firedPosition = -1;

    public PatternVibrator(String name, Context context, String pattern) {
        thread = new VibrationThread(name);
        this.patternJson = pattern;
    }

    // True when the player position is within 50 ms of a pattern start time that has not just fired
    private boolean matchPosition()
    {
        try
        {
            if(playerAttached && mediaPlayer != null)
            {
                // With a key of 1000 and a position of 960 the gap is 40, within 50, so the
                // pattern fires and firedPosition becomes 1000; a later poll at 980 matches again
                // but returns false.
                int curPos = mediaPlayer.getCurrentPosition();
                Set<Long> times = patterns.keySet();
                for(long pos: times)
                {
                    if(Math.abs(pos-curPos) <= 50)
                    {
                        // A paused player, or a pattern shorter than the window, stays here.
                        if(pos == firedPosition)
                            return false;
                        vibratePosition = pos;
                        firedPosition = pos;
                        Logger.d(CLASS_NAME+" vibrate now : cur "+curPos+" vibratePos "+vibratePosition);
                        return true;
                    }
                }
                // The reset happens only when no key is in range, so seeking back onto the same
                // start time lets it fire again.
                firedPosition = -1;
            }
        }
        catch(Throwable t)
        {
            // Any player failure detaches the player; the loop keeps polling but matches nothing
            // until attachMediaPlayer is called again.
            Logger.printStackTrace("MediaPlayer not available", t);
            playerAttached = false;
            mediaPlayer = null;
        }
        return false;
    }

    private void startVibrationLoop()
    {
        thread.postVibrationLoop();
    }

    public void stop()
    {
        active = false;
        threadRunning = false;
        // The looper ends once the posted loop returns.
        thread.quit();
    }

    public void start(Context context)
    {
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Without vibration hardware the thread is never started, so no polling happens at all.
        if(vibrator != null && vibrator.hasVibrator()) {
            try {

                // For {"1000":"0,200,100,200"} the map gets key 1000 with {0,200,100,200}; parts
                // that TextValidator rejects stay 0, and a non-numeric key or part throws, which
                // skips the thread start below.
                JSONObject pattern = new JSONObject(patternJson);
                Iterator<String> keys = pattern.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String durations = pattern.optString(key, "");
                    String[] parts = durations.split(",");
                    if (parts.length > 0) {
                        long[] points = new long[parts.length];
                        for (int i = 0; i < parts.length; i++) {
                            if (TextValidator.isValid(parts[i]))
                                points[i] = Long.parseLong(parts[i].trim());
                        }
                        patterns.put(Long.parseLong(key.trim()), points);
                    }
                }
                // Order matters: getLooper needs the started thread, and postVibrationLoop does
                // nothing while the handler is still null.
                thread.start();
                thread.createHandler();
                startVibrationLoop();
            } catch (Throwable t) {
                Logger.printStackTrace(t);
            }
        }
        else
        {
            Logger.e("Vibrator is not supported by hardware");
        }
    }

    public void attachMediaPlayer(MediaPlayer player)
    {
        if(player != null) {
            this.mediaPlayer = player;
            // A null player is ignored, and a later call replaces the current player.
            playerAttached = true;
        }
    }

    @SuppressLint("MissingPermission")
    public void cancelVibration()
    {
        // Clearing playerAttached means a later resume alone fires nothing; attachMediaPlayer must
        // be called again.
        active = false;
        playerAttached = false;
        if(vibrator != null)
            vibrator.cancel();
    }

    private class VibrationThread extends HandlerThread {

        private VibrationThread(String name) {
            super(name);
        }

        private void postVibrationLoop() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void run() {
                        while (threadRunning) {
                            while (active) {
                                // Base poll interval of 10 ms. After a vibration, the pattern
                                // total is added, so "0,200,100,200" sleeps 510 ms.
                                int sleepTime = 10;
                                try {
                                    if (vibrator != null && matchPosition()) {
                                        long[] pattern = patterns.get(vibratePosition);
                                        // A repeat index of -1 plays the pattern once without
                                        // looping.
                                        vibrator.vibrate(pattern, -1);
                                        // Wait out the whole pattern before checking again
                                        for (int p = 0; p < pattern.length; p++) {
                                            sleepTime += pattern[p];
                                        }
                                    }
                                }
                                catch (Throwable t) {
                                    Logger.printStackTrace(CLASS_NAME+" thread crash ", t);
                                    // After a failure the loop polls again immediately, skipping
                                    // this round's sleep.
                                    continue;
                                }
                                try {
                                    Thread.sleep(sleepTime);
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    }
                });
            }
        }

        private void createHandler() {
            handler = new Handler(getLooper()) {
                @Override
                @SuppressLint("MissingPermission")
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            // Message 1 replays the pattern for the last matched start time.
                            if (vibrator != null)
                                vibrator.vibrate(patterns.get(vibratePosition), -1);
                            break;
                    }
                }
            };
        }
    }

    public void resume()
    {
        // Only restarts polling; it does not reattach a player cleared by cancelVibration.
        active = true;
    }
}
