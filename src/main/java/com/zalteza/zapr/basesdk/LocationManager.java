/*
 * Gets the device position from the Google Play Services fused provider, with the platform
 * LocationManager as a fallback, and stores each fix through Util.saveLocation. The constructor
 * builds a one-shot request and starts connecting. Once connected, onConnected and requestLocation
 * both save the last fused fix and then ask for one fresh update, which arrives in
 * onLocationChanged. getLocation returns the stored fix and reads the platform's last known
 * location only when nothing is stored. Each method that fetches or reads a location first checks
 * for coarse or fine permission.
 */
package com.zalteza.zapr.basesdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zalteza.zapr.basesdk.model.LocationValue;

/**
 * Registered as connection callback, failure listener and location listener, so every client event
 * comes back to this one instance.
 */
public class LocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = LocationManager.class.getSimpleName();
    private Context mContext;
    /**
     * Built once in connectWithGooglePlayServices and reused for every later connect.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    public LocationManager(Context context) {
        this.mContext = context;
        mLocationRequest = new LocationRequest();
        // Set the location fetch request with balanced power accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // 2 * 60 * 1000 = 120000 ms, so a request expires two minutes after it is made. Delivery
        // may be batched for up to 60000 ms, and one update ends the request, so each
        // startLocationUpdates call yields at most one onLocationChanged.
        mLocationRequest.setExpirationDuration(2 * 60 * 1000);
        mLocationRequest.setMaxWaitTime(1 * 60 * 1000);
        mLocationRequest.setNumUpdates(1);
        // Connecting here lets onConnected save a fix with no further call.
        connectWithGooglePlayServices();
    }

    /**
     * Synchronized so two callers cannot each build a client. connect() is issued on every call,
     * and success arrives asynchronously in onConnected.
     */
    private synchronized void connectWithGooglePlayServices() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(mContext).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        }
        mGoogleApiClient.connect();
    }


    /**
     * Removes the listener before disconnecting, because removal is only attempted on a connected
     * client. Disconnect errors are only logged.
     */
    public void stopLocationManager() {
        if (mGoogleApiClient != null) {
            stopLocationUpdates();
            // Also disconnects a client that is still connecting.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                try {
                    mGoogleApiClient.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "Error while disconnecting Google Play Services Client");
                }
            }
        }
    }

    /**
     * When connected, saves the last fused fix at once and then requests one new update. When not
     * connected, only starts connecting, and onConnected then runs the same two steps. Without
     * permission it does nothing.
     */
    public void requestLocation() {

        /** Check for location permission */
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat
                .checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                try {
                    /**
                     * Getting the last cached location first and then perform one-off location update
                     */
                    Location lastLoc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    // getLastLocation gives null when the fused provider has no fix yet; the
                    // update requested below is then the only source.
                    if (lastLoc != null) {
                        Util.saveLocation(mContext, new LocationValue(lastLoc.getLatitude(), lastLoc.getLongitude(), lastLoc.getTime()));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error while getting last location");
                    Log.printStackTrace(e);
                }
                // Still runs when reading the last location threw, because that exception is
                // caught above.
                startLocationUpdates();
            } else {
                connectWithGooglePlayServices();
            }
        }
    }


    /**
     * Answers synchronously without waiting on Play Services. A legacy fix is saved so the next
     * call is served from storage. Returns null without permission, when nothing is found, or when
     * any step throws.
     */
    public LocationValue getLocation(Context context) {

        LocationValue locationValue = null;
        try {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat
                    .checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationValue = getCachedLocation(context);
                if (locationValue == null) {
                    Location location = getLegacyLocation(context);
                    if (location != null) {
                        locationValue = new LocationValue(location.getLatitude(), location.getLongitude(), location.getTime());
                        Util.saveLocation(context, locationValue);
                    }
                }


            }
        } catch (Exception e) {
            Log.e(TAG, "Error while getting location");
            Log.printStackTrace(e);
        }
        return locationValue;
    }

    /**
     * Checks permission first, so a fix saved earlier is not returned once both permissions are
     * revoked.
     */
    public LocationValue getCachedLocation(Context context) {
        /** Check for location permission */
        if (!(ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat
                .checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            return null;
        }
        return Util.getLocationFromCache(context);

    }

    /**
     * Mirrors requestLocation's connected branch, so the first connection alone yields a saved fix
     * and one update request.
     */
    @Override
    public void onConnected(Bundle bundle) {

        /** Check for location permission */
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat
                .checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (location != null && mContext != null) {
                    LocationValue locationValue = new LocationValue(location.getLatitude(), location.getLongitude(), location.getTime());
                    Util.saveLocation(mContext, locationValue);
                }

            } catch (Exception e) {
                Log.e(TAG, "Error while getting location when connected");
                Log.printStackTrace(e);

            }
            startLocationUpdates();
        }
    }

    /**
     * No action here; a later requestLocation call connects again because the client is not
     * connected.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    /**
     * Passes this as the listener, so the fix reaches onLocationChanged; does nothing while
     * disconnected.
     */
    private void startLocationUpdates() {
        /** Check for location permission before requesting location update */
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat
                .checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in starting location updates");
                Log.printStackTrace(e);
            }
        }

    }

    /**
     * Tolerates a null or disconnected client, so stopLocationManager can call it without checks.
     */
    protected void stopLocationUpdates() {
        try {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in stopping location updates");
            Log.printStackTrace(e);
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        // Stores latitude, longitude and fix time, as the last-known paths do.
        if (location != null && mContext != null) {
            LocationValue locationValue = new LocationValue(location.getLatitude(), location.getLongitude(), location.getTime());
            Util.saveLocation(mContext, locationValue);
        }
    }

    /**
     * Uses no live request: it asks the GPS provider when fine permission is held, otherwise the
     * network provider under coarse permission. Returns null when neither applies, there is no
     * fix, or a call throws.
     */
    private Location getLegacyLocation(Context context) {
        Location location = null;
        try {
            android.location.LocationManager locManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locManager != null) {
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    location = locManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                } else if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    location = locManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                }
                if (location != null) {
                    Log.v(TAG, "Using location : Lat,Long: " + location.getLatitude() + ", " + location.getLongitude());


                }


            }
        } catch (Exception e) {
            Log.e(TAG, "Error while fetching location using legacy location api");
            Log.printStackTrace(e);
        }
        return location;
    }


}
