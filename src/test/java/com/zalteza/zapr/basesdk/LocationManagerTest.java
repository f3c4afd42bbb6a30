/*
 * Tests the SDK LocationManager under Robolectric, where Play Services cannot connect. Each test
 * wraps the manager in a subclass that records every ConnectionResult passed to onConnectionFailed
 * before delegating, so a test can wait for failed connections. The other tests check the order
 * getLocation follows: a cached value saved by Util first, then the platform's last fix for
 * whichever provider the granted permission allows. They also check that onLocationChanged
 * replaces the cache.
 */
package com.zalteza.zapr.basesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.zalteza.zapr.basesdk.model.LocationValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest
{
    private Application app;
    private final List<ConnectionResult> failures = new ArrayList<>();
    private LocationManager manager;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Constructing the manager alone starts a connection; the first test waits for its failure
        // without calling anything.
        manager = new LocationManager(app) {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                failures.add(connectionResult);
                super.onConnectionFailed(connectionResult);
            }
        };
    }

    /** The client answers from its own thread, then on the main thread. */
    private void awaitFailures(int count) throws InterruptedException
    {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // callbacks posted there run. The final assert needs the exact count, so extra failures
        // also fail the test.
        for (int i = 0; i < 500 && failures.size() < count; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, failures.size());
    }

    private static Location fix(String provider, double latitude, double longitude, long time)
    {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    private static void assertLocation(double latitude, double longitude, long time, LocationValue value)
    {
        // The delta is 0 because the values are set, not computed.
        assertEquals(latitude, value.getLatitude(), 0);
        assertEquals(longitude, value.getLongitude(), 0);
        assertEquals(time, value.getTime());
    }

    @Test
    public void withoutPlayServicesTheConnectionFailsQuietly() throws Exception
    {
        awaitFailures(1);
        assertFalse(failures.get(0).isSuccess());
        manager.requestLocation(); // no permission: not even a reconnection
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // After the wait and an idle the count is still 1, which shows that requestLocation did
        // not reconnect without permission.
        assertEquals(1, failures.size());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With coarse permission, requestLocation does reconnect, which yields the second failure.
        manager.requestLocation();
        awaitFailures(2);
        manager.stopLocationManager();
        // A second stop must not throw.
        manager.stopLocationManager();
        // There is no cached value and no platform fix, so the result is null even with
        // permission.
        assertNull(manager.getLocation(app));
    }

    @Test
    public void getLocationTakesTheCacheElseThePlatformsLastFix()
    {
        android.location.LocationManager platform = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(platform).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix("gps", 1, 2, 3));
        shadowOf(platform).setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, fix("network", 4, 5, 6));
        // Both fixes exist, but without a location permission neither is returned.
        assertNull(manager.getLocation(app));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse permission alone gives the network fix (4, 5, 6), not the GPS one.
        assertLocation(4, 5, 6, manager.getLocation(app));
        Util.saveLocation(app, new LocationValue(7, 8, 9));
        // A saved cache value wins over the platform's fix.
        assertLocation(7, 8, 9, manager.getLocation(app));

        // Clearing these preferences empties the cache, which the test relies on as Util's store.
        app.getSharedPreferences("zapr_location", Context.MODE_PRIVATE).edit().clear().commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine permission, the GPS fix (1, 2, 3) is chosen over the network one, and the next
        // line shows that getLocation also wrote it to the cache.
        assertLocation(1, 2, 3, manager.getLocation(app));
        assertLocation(1, 2, 3, Util.getLocationFromCache(app));
    }

    @Test
    public void aNewFixReplacesTheCache()
    {
        Util.saveLocation(app, new LocationValue(1, 1, 1));
        manager.onLocationChanged(fix("fused", 12.5, 77.25, 1000));
        // Without permission, getCachedLocation gives null even though (1, 1, 1) was saved. After
        // fine permission is granted it returns the new fix, so the fix replaced the old value.
        assertNull(manager.getCachedLocation(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertLocation(12.5, 77.25, 1000, manager.getCachedLocation(app));
    }
}
