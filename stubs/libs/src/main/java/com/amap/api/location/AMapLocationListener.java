// Stand-in for the old AMap location SDK (LocationManagerProxy era), which no registry serves:
// com.amap.api:location 3.8.0 and later lack this API. Written from the caller
// com.zalnolia.emp.device.gps.EMPGPS.
package com.amap.api.location;

import android.location.LocationListener;

/**
 * Receives fixes requested through {@link LocationManagerProxy#requestLocationData}; each fix
 * arrives as {@link #onLocationChanged(AMapLocation)}. Provider state changes arrive through the
 * {@link LocationListener} methods.
 */
public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}
