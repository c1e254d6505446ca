/*
 * Requests coarse location updates through the AMap LocationManagerProxy. The latest latitude and
 * longitude are stored in public fields, and the completion callback runs after each accepted
 * update. startLocation does nothing while a manager is held, so stopLocation must run before a
 * new start with a different callback takes effect. If setting up the request throws, the listener
 * is detached and the manager reset, so a later start can try again.
 */
package com.zalnolia.emp.device.gps;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.zalnolia.emp.CompletionCallback;
import com.zalnolia.emp.tool.Utils;

public class EMPGPS {

	private LocationManagerProxy locationManager = null;
	private AMapLocationListener locationListener;
	
	public double latitude;
	public double longitude;
	
	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
	
	public void startLocation(final Context appContext, final CompletionCallback cb) {
		if (locationManager != null) {
			return;
		}
		locationListener = new AMapLocationListener() {
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}

			@Override
			public void onLocationChanged(Location location) {
				// Plain Location updates are taken without any error check.
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				
				cb.onComplete();
			}

			@Override
			public void onLocationChanged(AMapLocation amapLocation) {
				// An AMap fix is used only when its error code is 0. A failed fix keeps the
				// previous coordinates and does not call back.
				if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
					latitude = amapLocation.getLatitude();
					longitude = amapLocation.getLongitude();
					
					cb.onComplete();
				}
			}
		};
		try {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(false);// 不允许产生费用
			locationManager = LocationManagerProxy.getInstance(appContext);// 获取对应的定位接口
			// Asks the "lbs" provider for updates with at least 2000 ms and 10 m between them.
			locationManager.requestLocationData("lbs", 2000, 10, locationListener);

		} catch (Exception e) {
			Utils.printException(e);
			if (locationManager != null) {
				locationManager.removeUpdates(locationListener);
			}
			locationManager = null;
		}
	}

	public void stopLocation() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		// Both are cleared so the next startLocation passes the guard and builds a fresh listener.
		locationListener = null;
		locationManager = null;
	}

}
