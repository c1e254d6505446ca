// Stand-in for the old AMap location SDK (LocationManagerProxy era), which no registry serves:
// com.amap.api:location 3.8.0 and later lack this API. Written from the caller
// com.zalnolia.emp.device.gps.EMPGPS.
package com.amap.api.location;

import android.location.Location;

/**
 * A location fix together with its outcome ({@link #getAMapException()}).
 */
public class AMapLocation extends Location {

    private final AMapLocException exception;

    /**
     * Wraps an Android fix as a valid AMap fix (error code 0).
     */
    public AMapLocation(Location location) {
        super(location);
        // This stub always sets error code 0, whereas the AMap SDK delivers fixes with a nonzero
        // code when positioning fails.
        this.exception = new AMapLocException(0, "success");
    }

    public AMapLocException getAMapException() {
        return exception;
    }
}
