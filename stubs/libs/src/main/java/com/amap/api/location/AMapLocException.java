// Stand-in for the old AMap location SDK (LocationManagerProxy era), which no registry serves:
// com.amap.api:location 3.8.0 and later lack this API. Written from the caller
// com.zalnolia.emp.device.gps.EMPGPS, which imports no exception type, so it sits in this package.
package com.amap.api.location;

/**
 * The outcome of a location fix; error code 0 means the fix is valid.
 */
public class AMapLocException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public AMapLocException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
