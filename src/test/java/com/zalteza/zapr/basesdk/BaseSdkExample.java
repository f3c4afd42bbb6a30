/*
 * Walks the SDK's Log and LocationManager the way an app would, printing each result rather than
 * asserting it. Log is set from a level name, and its custom properties are read before and after
 * zapr.properties is written to the external files folder. Location is then read without
 * permission, from the platform's last GPS fix, and after a new fix is pushed.
 */
package com.zalteza.zapr.basesdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.zalteza.zapr.basesdk.model.LocationValue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Example: does an app's part and no more, printing what each call returned.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseSdkExample
{
    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Echoes logcat to stdout so the debug line shows. It is reset later so the location calls
        // print only through println.
        ShadowLog.stream = System.out;
        Log.setLogLevel(Log.getLogLevelValueForString("DEBUG"));
        System.out.println("log level: " + Log.getLogLevel());
        Log.d("Example", "a debug message");
        Log.v("Example", "a verbose message, filtered out");

        // LogTest expects null here, because the properties file does not exist yet.
        System.out.println("custom properties: " + Log.getOnDeviceCustomProperties(app));
        try (FileWriter writer = new FileWriter(new File(app.getExternalFilesDir(null), "zapr.properties")))
        {
            writer.write("log_level=info\n");
        }
        System.out.println("custom properties: " + Log.getOnDeviceCustomProperties(app));
        ShadowLog.stream = null;

        // This is the SDK class in the same package, so the platform's LocationManager is always
        // written with its full name.
        LocationManager locationManager = new LocationManager(app);
        System.out.println("location without permission: " + text(locationManager.getLocation(app)));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location gps = new Location(android.location.LocationManager.GPS_PROVIDER);
        gps.setLatitude(19.07);
        gps.setLongitude(72.87);
        gps.setTime(1700000000000L);
        android.location.LocationManager platform = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(platform).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, gps);
        locationManager.requestLocation();
        // Runs the tasks waiting on the main looper, such as any that requestLocation queued,
        // before the location is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("location from the platform: " + text(locationManager.getLocation(app)));
        gps.setLatitude(28.61);
        gps.setLongitude(77.20);
        // The same Location object is changed and pushed as a new fix; with permission,
        // LocationManagerTest shows that onLocationChanged updates the cache.
        locationManager.onLocationChanged(gps);
        System.out.println("cached location after a new fix: " + text(locationManager.getCachedLocation(app)));
        locationManager.stopLocationManager();
    }

    private static String text(LocationValue value)
    {
        // For example, a value (19.07, 72.87, 1700000000000) prints as "19.07, 72.87 at
        // 1700000000000".
        return value == null ? "null" : value.getLatitude() + ", " + value.getLongitude() + " at " + value.getTime();
    }
}
