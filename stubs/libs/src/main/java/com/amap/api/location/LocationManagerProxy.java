// Stand-in for the old AMap location SDK (LocationManagerProxy era), which no registry serves:
// com.amap.api:location 3.8.0 and later lack this API. Written from the caller
// com.zalnolia.emp.device.gps.EMPGPS; it hands on to Android's LocationManager.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests location fixes from the device's providers and delivers them to
 * {@link AMapLocationListener}s as {@link AMapLocation}s, on the main thread.
 */
public class LocationManagerProxy {

    /** AMap's own positioning; served here by the network and GPS providers the device has. */
    private static final String LBS_PROVIDER = "lbs";

    private static LocationManagerProxy instance = null;

    private final Context context;
    private final LocationManager locationManager;
    private final Map<AMapLocationListener, LocationListener> registered =
            new HashMap<AMapLocationListener, LocationListener>();

    private LocationManagerProxy(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The one proxy of the application, bound to the application context (a new one is made
     * only when that context changes, as between test runs).
     */
    public static synchronized LocationManagerProxy getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (instance == null || instance.context != app) {
            instance = new LocationManagerProxy(app);
        }
        return instance;
    }

    /**
     * Requests repeated fixes for listener; a listener already registered is moved to the new
     * request.
     *
     * @param provider "lbs" for the device's network and GPS providers, else an Android provider
     *                 name such as "gps" or "network"
     * @param minTime shortest time between fixes, in milliseconds
     * @param minDistance shortest move between fixes, in metres
     * @throws IllegalArgumentException when the device has none of the named providers
     * @throws SecurityException when the app may not read the location
     */
    public synchronized void requestLocationData(String provider, long minTime, float minDistance,
            final AMapLocationListener listener) {
        List<String> providers = new ArrayList<String>();
        List<String> present = locationManager.getAllProviders();
        if (LBS_PROVIDER.equals(provider)) {
            if (present.contains(LocationManager.NETWORK_PROVIDER)) {
                providers.add(LocationManager.NETWORK_PROVIDER);
            }
            if (present.contains(LocationManager.GPS_PROVIDER)) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
        } else if (present.contains(provider)) {
            providers.add(provider);
        }
        if (providers.isEmpty()) {
            throw new IllegalArgumentException("no location provider for \"" + provider + "\"");
        }
        removeUpdates(listener);
        LocationListener relay = new LocationListener() {
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(new AMapLocation(location));
            }

            public void onStatusChanged(String name, int status, Bundle extras) {
                listener.onStatusChanged(name, status, extras);
            }

            public void onProviderEnabled(String name) {
                listener.onProviderEnabled(name);
            }

            public void onProviderDisabled(String name) {
                listener.onProviderDisabled(name);
            }
        };
        registered.put(listener, relay);
        for (String name : providers) {
            locationManager.requestLocationUpdates(name, minTime, minDistance, relay,
                    Looper.getMainLooper());
        }
    }

    /**
     * Stops the fixes requested for listener.
     */
    public synchronized void removeUpdates(AMapLocationListener listener) {
        LocationListener relay = registered.remove(listener);
        if (relay != null) {
            locationManager.removeUpdates(relay);
        }
    }
}
